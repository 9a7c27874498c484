// The web side of the app's MVolveAppCallsPush bridge. A page calls MVolveAppCallsPush.<method>(parameters..., callback);
// the call reaches the app as the URL "MVolveAppCallsManager:<handler>.<method>:<callback id>:<JSON
// parameters>", and the app answers with MVolveAppCallsManager.callback(<callback id>, [values]).
// Each bridge script carries the manager, as the app adds them to a page in no fixed order.
window.MVolveAppCallsManager = window.MVolveAppCallsManager || {
  callbacks: {}, next: 1,
  call: function (handler, method, params, callback) {
    var id = 0, frame = document.createElement('iframe');
    if (callback) { id = this.next++; this.callbacks[id] = callback; }
    frame.style.display = 'none';
    frame.src = 'MVolveAppCallsManager:' + handler + '.' + method + ':' + id + ':' + encodeURIComponent(JSON.stringify(params.map(String)));
    document.documentElement.appendChild(frame);
    setTimeout(function () { frame.parentNode.removeChild(frame); }, 0);
  },
  callback: function (id, values) { if (this.callbacks[id]) { this.callbacks[id].apply(null, values); } },
  define: function (handler, methods) {
    var api = {};
    methods.forEach(function (method) {
      api[method] = function () {
        var params = Array.prototype.slice.call(arguments);
        var callback = typeof params[params.length - 1] === 'function' ? params.pop() : null;
        MVolveAppCallsManager.call(handler, method, params, callback);
      };
    });
    return api;
  }
};
window.MVolveAppCallsPush = MVolveAppCallsManager.define('MVolveAppCallsPush', ['startWatch', 'stopWatch', 'getToken', 'getNotification', 'getNotifications', 'getRead', 'getUnread', 'setRead', 'showCenter', 'subscribeSNSTopic', 'unsubscribeSNSTopic', 'unsubscribeSNSTopics']);
