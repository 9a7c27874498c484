package com.tellalix.mvolveapphybrid;

import android.content.Context;
import android.os.AsyncTask;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.BinaryHttpResponseHandler;
import com.tellalix.mvolveappcore.MMASIHTTPManager;
import com.tellalix.mvolveappcore.MMApplication;
import com.tellalix.mvolveappcore.MMBenchMark;
import com.tellalix.mvolveappcore.MMLog;
import com.tellalix.mvolveappcore.MMReachability;
import com.tellalix.mvolveappcore.MMReflection;
import com.tellalix.mvolveappcore.MMString;

import java.io.IOException;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.select.Elements;
import org.jsoup.select.NodeVisitor;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class MMWebPageProvider {

    /**
     * onPostExecute calls pageCompleted only when doInBackground's result equals this value.
     */
    private final static int PAGE_COMPLETED_CODE = 5347;
    /**
     * A page may embed a block between these open and close tags. extractManifest reads it as
     * tab-separated rows, and when such a block is present it replaces the DOM scan for resources.
     */
    private static final String MANIFEST_TAG = "hybrid_app_manifest";
    private static final String MANIFEST_TAG_OPEN = "<" + MANIFEST_TAG + ">";
    private static final String MANIFEST_TAG_CLOSE = "</" + MANIFEST_TAG + ">";
    /**
     * The content types that binary downloads take, images and others alike. The library compares
     * a response's type with each one whole, and keeps the list for all its binary handlers.
     */
    static final String[] FILE_TYPES = { "image/jpeg", "image/png", "image/gif", "video/mp4", "video/3gpp", "audio/mpeg",
            "application/pdf", "application/octet-stream", "text/html", "text/plain" };
    /**
     * processSession parses the markup between these tags, tags included, as XML. Each key element
     * adds the page to the session cache under its text. Each remove element drops one key, or the
     * whole session when its text equals SESSION_ALL.
     */
    private static final String SESSION_TAG = "hybrid_app_session_cache";
    private static final String SESSION_TAG_OPEN = "<" + SESSION_TAG + ">";
    private static final String SESSION_TAG_CLOSE = "</" + SESSION_TAG + ">";
    private static final String SESSION_ALL = "@ALL";
    private static final String SESSION_KEY = "key";
    private static final String SESSION_REMOVE = "remove";
    /**
     * These static defaults are shared by every provider: the user agent, the cache expiration
     * delay (passed unchanged to MMWebPageCache.setExpiration) and the timeout in seconds. The
     * delay and timeout are 60 and 15 unless a constructor reads other values from the
     * configuration file.
     */
    private static String DEFAULT_USER_AGENT = MMASIHTTPManager.getSystemUserAgent();
    private static int _defaultCacheExpirationDelay = 60;
    private static int _defaultTimeoutDelay = 15;
    /**
     * Epoch time in milliseconds after which processSession clears the whole session cache. It is
     * static, so all providers share one deadline.
     */
    private static Long _nextClearSession = 0L;
    /**
     * Last page address starting with "http" that this provider has seen. getExternalLink resolves
     * relative links against it, and MainTask updates it to the final response address after
     * redirects.
     */
    protected String _hosturl = null;
    /**
     * Expiration delay applied to the page and its resources. Field initializers run before the
     * constructor body, so this takes the static default as it stood before this constructor read
     * the configuration. The head scan in MainTask later resets it.
     */
    private int _cacheExpirationDelay = _defaultCacheExpirationDelay;
    private MainTask dlTask = null;
    private Context _context;
    private MMWebPageRequest currentReq;
    /**
     * Resolved links of pages whose fetch is in progress. getPage ignores a second request for a
     * link listed here until pageCompleted, cancelRequest or the IOException path removes it.
     */
    private ArrayList<String> pagedllist = new ArrayList<String>();
    /**
     * Set when a download starts and cleared by cancelRequest. While it is false, the DOM walk,
     * the manifest loop and addToDownLoadListIfNeeded queue nothing.
     */
    private boolean running = false;
    /**
     * Timeout in seconds for the next page download. MainTask resets it to the default right after
     * building the connection, so a value given to setTimeOut lasts for one download only.
     */
    private int _timeoutDelay = _defaultTimeoutDelay;
    private String _useragent = DEFAULT_USER_AGENT;
    /**
     * The resources list where you get resources to download
     */
    private ArrayList<Resource> resourcedllist = new ArrayList<Resource>() {
        private static final long serialVersionUID = 1L;

        // Matches by URL string, not by Resource. The argument is compared with each entry's URL,
        // or with the URL read from its element when the entry was queued without one, so callers
        // pass a link to ask whether it is already queued. remove is not overridden and still
        // matches the Resource instance.
        @Override
        public boolean contains(Object url) {
            for (Resource resource : this) {
                String resourceUrl = resource.getUrl();

                if (MMString.isEmpty(resourceUrl)) {
                    resourceUrl = extractUrl(resource.getElem(), resource.getType());
                }
                if (!MMString.isEmpty(resourceUrl) && resourceUrl.equals(url)) {
                    return true;
                }
            }
            return false;
        }
    };

    /**
     * Copies the cache expiration and timeout from the hybrid configuration into the static
     * defaults. If reading throws, the previous values stay, and a timeout of zero or less is
     * ignored. The constructor then applies the default timeout and schedules the next session
     * clear.
     */
    public MMWebPageProvider(Context context) {

        this._context = context;

        try {
            _defaultCacheExpirationDelay = MMHybridApplication.getMMHybridApplication()
                    .getMMHybridConfigurationFile().getCacheExpirationDelay();
        } catch (Exception e) {
        }

        try {
            if (MMHybridApplication.getMMHybridApplication().getMMHybridConfigurationFile()
                    .getTimeOutDelay() > 0) {

                _defaultTimeoutDelay = MMHybridApplication.getMMHybridApplication()
                        .getMMHybridConfigurationFile().getTimeOutDelay();

            } 
        } catch (Exception e) {
        }

        setTimeOut(_defaultTimeoutDelay);

        updateNextClearSession();
    }

    /**
     * Sets the session-clear deadline to now plus the configured session cache delay in seconds.
     * When the application is not an MMHybridApplication, the delay is 8 hours: 28800 s, or
     * 28,800,000 ms. For example, a delay of 3600 read at time T gives a deadline of T + 3,600,000
     * ms.
     */
    private void updateNextClearSession() {

        MMHybridConfigurationFile conf = null;

        MMApplication app = MMApplication.getMMApplication();
        if (app instanceof MMHybridApplication) {

            conf = ((MMHybridApplication) app).getMMHybridConfigurationFile();
        }

        Long now = System.currentTimeMillis();

        Long delay = 8L * 60L * 60L; // 8 hours
        if (conf != null) {
            delay = (long)conf.getSessionCacheDelay();
        }
        _nextClearSession = now + delay * 1000L;

    }

    /**
     * Marks the provider running, records the link as in flight and starts MainTask with a
     * DOWNLOAD action. The link must already have been resolved by getExternalLink.
     */
    private void getPage(String link, MMWebPageRequestInterface delegate) {

        running = true;

        pagedllist.add(link);

        MMWebPageRequest req = new MMWebPageRequest(link);
        req.setDelegate(delegate);

        Action action = new Action(Action.DOWNLOAD);

        Object[] param = { req, action };

        dlTask = new MainTask();
        dlTask.execute(param);
    }

    /**
     * Entry point. Serves the page from the session cache or the page cache when it can, and
     * otherwise downloads it. The delegate gets MMWebPageRequestDidFinish with the HTML, or
     * MMWebPageRequestDidFail when the device is offline and nothing is cached.
     */
    public void getPage(String url, Context context, MMWebPageRequestInterface delegate,
            boolean cache) {

        // Only an address starting with "http" changes the base; a relative url is resolved
        // against the previous base.
        if (url.startsWith("http")) {
            this._hosturl = url;
        }

        String link = getExternalLink(url);

        // A link that is already being fetched is ignored, and its pending request notifies its
        // own delegate.
        if (pagedllist.contains(link)) {
            return;
        }

        MMBenchMark.startTracking("GetPage " + url);

        // The session cache is keyed by the url as given, while the page cache below is keyed by
        // the resolved link.
        String html = MMWebPageCache.getFromSession(url);
        
        // The page cache is read when the caller allows caching and the entry has not expired, or
        // whenever the device is offline, even for an expired entry.
        if (MMString.isEmpty(html) && ((cache && !MMWebPageCache.isExpired(link)) || MMReachability.isInternetNotReachable())) {

            html = MMWebPageCache.getPage(link);
        }

        if (!MMString.isEmpty(html)) {

            // Session markup in a cached page is processed again each time the page is served.
            processSession(url, html);

            MMBenchMark.startTracking("DisplayPage");
            delegate.MMWebPageRequestDidFinish(url, html);
            pagedllist.remove(link);
            MMBenchMark.stopTracking("GetPage " + url);
            return;
        }

        if (MMReachability.isInternetReachable()) {

            getPage(link, delegate);

        } else {

            delegate.MMWebPageRequestDidFail("Unable to retrieve cached page in offline mode");
        }

    }

    /**
     * Returns the element's resource address: href for css and link, src for everything else. A
     * query string is cut from script sources, so "app.js?x=1" gives "app.js". With a null
     * element, the passed url is returned unchanged.
     */
    private String extractUrl(Element e, Type type) {
        return extractUrl(e, null, type);

    }

    private String extractUrl(Element e, String url, Type type) {

        if (e != null) {

            if (type == Type.css || type == Type.link) {

                url = e.attr("href");

            } else if (type == Type.javascript) {

                if (e.attr("src").contains("?")) {
                    url = e.attr("src").substring(0, e.attr("src").indexOf("?"));
                } else {
                    url = e.attr("src");
                }
            } else {
                url = e.attr("src");
            }

        }
        return url;
    }

    /**
     * Every download callback calls this, on failure as well as on success, so a failed resource
     * still lets the page complete. Resource does not override equals, so the exact instance is
     * removed. The call that empties the list triggers pageCompleted.
     */
    private synchronized void resourceDownloaded(final Resource res) {

        resourcedllist.remove(res);

        if (resourcedllist.isEmpty()) {
            pageCompleted(res.getReq());
        }
    }

    /**
     * Starts every queued resource that is not yet marked treated. parseCSS calls this again after
     * adding the images a stylesheet references, and the treated flag keeps earlier entries from
     * being fetched twice. With nothing queued, the page completes at once using currentReq.
     */
    private synchronized void downloadResources() {
        if (resourcedllist.isEmpty()) {

            pageCompleted(currentReq);

        } else {

            for (int i = 0; i < resourcedllist.size(); i++) {

                if (!resourcedllist.get(i).isTreated()) {

                    downloadResource(resourcedllist.get(i));
                }
            }
        }
    }

    private synchronized void downloadResource(final Resource res) {

        // The resource is marked before the request is sent, so a re-entrant downloadResources
        // call skips it.
        res.treated();

        String url = res.getUrl();
        final Element elem = res.getElem();
        Type type = res.getType();

        // Resources queued from an element carry a null URL and take it from the element's
        // attribute here.
        if (url == null) {
            url = extractUrl(elem, type);
        }

        final String resourceLink = url;

        // Images and preloaded anchors are stored as raw bytes, and the element is then pointed at
        // the local copy.
        if (type == Type.image || type == Type.link) {

            MMASIHTTPManager.get(_context, getExternalLink(url), new BinaryHttpResponseHandler(FILE_TYPES) {

                @Override
                public void onFailure(Throwable e, byte[] data) {
                    e.printStackTrace();
                    resourceDownloaded(res);
                }

                @Override
                public void onSuccess(byte[] data) {

                    // The bytes are stored under the link as written in the page, while the
                    // expiration is set on the resolved link.
                    MMWebPageCache.add(resourceLink, data);

                    MMWebPageCache.setExpiration(getExternalLink(resourceLink),
                            _cacheExpirationDelay);

                    if (elem != null) {
                        replaceUrl(elem, type == Type.link ? "href" : "src");
                    }

                    resourceDownloaded(res);
                }

            });

        } else if (type == Type.css || type == Type.javascript) {

            MMASIHTTPManager.get(_context, getExternalLink(url), new AsyncHttpResponseHandler() {

                @Override
                public void onFailure(Throwable e, String content) {
                    e.printStackTrace();

                    resourceDownloaded(res);
                }

                @Override
                public void onSuccess(String content) {

                    // Stylesheets and scripts are fetched as text, and both go through parseCSS.
                    // It rewrites url(...) references and queues their targets before caching the
                    // text.
                    parseCSS(resourceLink, content, res.getReq());

                    MMWebPageCache.setExpiration(getExternalLink(resourceLink),
                            _cacheExpirationDelay);

                    if (elem != null) {
                        replaceUrl(elem, type == Type.css ? "href" : "src");
                    }

                    resourceDownloaded(res);
                }

            });

        } else if (type == Type.manifest) {

            // Manifest entries are stored under the row's target value, and their own expiration
            // is applied only when it is non-zero.
            MMASIHTTPManager.get(_context, getExternalLink(url), new BinaryHttpResponseHandler(FILE_TYPES) {

                @Override
                public void onFailure(Throwable e, byte[] data) {
                    e.printStackTrace();

                    resourceDownloaded(res);
                }

                @Override
                public void onSuccess(byte[] data) {

                    MMWebPageCache.add(resourceLink, data, res.getTarget());

                    Long exp = res.getExp();

                    if (exp != 0) {

                        MMWebPageCache.setExpiration(getExternalLink(resourceLink),
                                exp.intValue());
                    }

                    resourceDownloaded(res);
                }

            });
        }

    }

    /**
     * Cancels the running task with interruption, drops the current link from the in-flight list
     * and marks the request cancelled, so pageCompleted returns without notifying the delegate.
     * Clearing running stops any further queuing.
     */
    public void cancelRequest() {

        if (dlTask != null) {

            dlTask.cancel(true);
        }

        if (this.currentReq != null) {

            pagedllist.remove(getExternalLink(currentReq.getUrl()));
            currentReq.cancel();
        }

        running = false;
    }

    /**
     * Sets the expiration of the current page's cache entry. delay is parsed as an integer, so a
     * non-numeric string throws NumberFormatException.
     */
    public void changeCacheExpirationDelay(String delay) {

        if (this.currentReq != null) {
            MMWebPageCache.setExpiration(getExternalLink(currentReq.getUrl()),
                    Integer.parseInt(delay));
        }
    }

    /**
     * Changes the static default shared by all providers. It is read by later instances, by
     * ManifestRow for rows without an expiration column, and by the head scan as its fallback.
     * Constructing another provider may overwrite it from the configuration.
     */
    public void changeDefaultCacheExpirationDelay(String delay) {

        _defaultCacheExpirationDelay = Integer.parseInt(delay);
    }

    public int getTimeOut() {

        return _timeoutDelay;
    }

    public void setTimeOut(int delay) {

        _timeoutDelay = delay;
    }

    public int getDefaultTimeout() {

        return _defaultTimeoutDelay;
    }

    /**
     * Sets both the shared default and this provider's current timeout. Every download resets the
     * current timeout to this default.
     */
    public void setDefaultTimeOut(int delay) {

        _defaultTimeoutDelay = delay;

        setTimeOut(delay);
    }

    public void clearCache() {

        MMWebPageCache.clear();
    }

    public void removeCache(String url) {

        MMWebPageCache.remove(url);
    }

    public void clearSession() {

        MMWebPageCache.clearSession();
    }

    public void addSession(String name, String key, String html) {

        MMWebPageCache.addToSession(name, key, html);
    }

    public void removeSession(String key) {

        MMWebPageCache.removeFromSession(key);
    }

    /**
     * Sets only this provider's delay, not the static default. The head scan of the next
     * downloaded page without a manifest overwrites it.
     */
    public void setDefaultCacheExpirationDelay(int delay) {

        _cacheExpirationDelay = delay;
    }

    /**
     * Resolves link against _hosturl. A path starting with "/" gets the base's protocol and host.
     * A string that parses as a URL is returned unchanged. Anything else is appended to the base
     * up to and including its last "/". With a base ending in "/a/b.html", "img/x.png" goes after
     * "/a/", while "/img/x.png" goes right after the host. With no base, a relative link is
     * returned as it is.
     */
    private String getExternalLink(String link) {

        if (link.startsWith("/")) {

            try {

                URL url = new URL(_hosturl);

                link = url.getProtocol() + "://" + url.getHost() + link;

            } catch (MalformedURLException e) {

                e.printStackTrace();
            }
        }

        try {
            URL url = new URL(link);
            if (!MMString.isEmpty(url.getProtocol())) {
                return link;
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

        if (_hosturl != null)
            link = _hosturl.substring(0, _hosturl.lastIndexOf("/") + 1) + link;

        return link;
    }

    private synchronized void parseCSS(String link, String css, MMWebPageRequest req) {

        ArrayList<String> cssurls = searchUrlInCSS(css);
        for (int i = 0; i < cssurls.size(); i++) {
            addToDownLoadListIfNeeded(cssurls.get(i), req, null, Type.image);
            css = css.replace(cssurls.get(i),
                    "file://" + MMWebPageCache.getLocalPath(cssurls.get(i)));
        }

        MMWebPageCache.add(link, css);

        if (!resourcedllist.isEmpty()) {
            downloadResources();
        }
    }

    /**
     * Collects the text between each "url(" and the next ")", with single and double quotes
     * removed. For "a{background:url('i.png')} b{background:url(j.gif)}" it returns i.png and
     * j.gif. The scan resumes at each closing parenthesis and stops when no further "url(" is
     * found.
     */
    private ArrayList<String> searchUrlInCSS(String css) {
        ArrayList<String> returnVal = new ArrayList<String>();

        int index = 0;
        int beginIndex = 0;
        int endIndex = 0;
        while (index != -1 && index < css.length()) {

            beginIndex = css.indexOf("url(", index);
            endIndex = css.indexOf(")", beginIndex);
            if (beginIndex != -1) {
                String url = css.substring(beginIndex + 4, endIndex).replaceAll("['\"]", "");
                returnVal.add(url);
            }
            index = (beginIndex < 0) ? beginIndex : endIndex;
        }
        return returnVal;
    }

    /**
     * Rewrites the attribute in the parsed document, so the HTML that pageCompleted serializes
     * points to the cached copy. The local path is derived from the attribute's current value.
     */
    private synchronized void replaceUrl(Element elem, String attr) {

        String url = elem.attr(attr);

        elem.attr(attr, "file://" + MMWebPageCache.getLocalPath(url));
    }

    /**
     * Finishes a request once its resources are done. It returns early for a cancelled request or
     * one without a document. Otherwise it injects local scripts, serializes the document, lets
     * the application alter the HTML, caches it, starts session processing and calls
     * MMWebPageRequestDidFinish.
     */
    private void pageCompleted(MMWebPageRequest req) {

        MMBenchMark.stopTracking("Download Resources");

        Document doc = req.getDocument();
        String url = req.getUrl();

        // The link is removed even when the request was cancelled or has no document, so it can be
        // requested again.
        pagedllist.remove(getExternalLink(url));

        if (req.isCancelled() || doc == null) {

            MMBenchMark.stopTracking("GetPage " + url);

            return;
        }

        Element e = doc.head();
        if (e != null) {
            for (String jsName: MVolveAppCallsManager.getJSNames()) {
                e.append("<script type=\"text/javascript\" src=\"file://"+MVolveAppCallsManager.getJavaSriptPath(jsName)+"\"/>");
            }
        }

        String html = null;
        String originalHtml = null;
        String error = "Empty Page Received";

        try {
            html = doc.html();

            originalHtml = html;
        } catch (Exception ex) {

            ex.printStackTrace();

            error = ex.getMessage();
        }

        // error keeps "Empty Page Received" unless serialization threw, in which case the
        // exception's message is reported instead.
        if (html == null) {

            if (req.getDelegate() != null) {
                req.getDelegate().MMWebPageRequestDidFail(error);
            }

            return;
        }

        // The optional application hook willSaveHtml(url, html, activity) is looked up by
        // reflection and may replace the HTML. A missing method or an exception is only logged.
        if (_context instanceof MMHybridActivity) {

            try {

                Class[] paramTypes = { String.class, String.class, MMHybridActivity.class };

                MMApplication app = MMApplication.getMMApplication();

                if (MMReflection.methodExists(app, "willSaveHtml")) {
                    html = (String) MMReflection.invoke(app, "willSaveHtml", paramTypes, url, html,
                            _context);
                }
                
            } catch (Exception ename) {

                MMLog.d("MMWebPageProvider", "willSaveHtml not found", ename); // not
                                                                            // found
                                                                            // or
                                                                            // internal
                                                                            // error
            }

        }

        // An empty result from the hook is ignored, and the serialized document is kept.
        if (!MMString.isEmpty(html)) {
            originalHtml = html;
        }

        String localURL = getExternalLink(url);

        // The page is cached under the resolved link with this provider's expiration, and the same
        // resolved link is the session key. The delegate, by contrast, receives the url as
        // requested.
        MMWebPageCache.add(localURL, originalHtml);

        MMWebPageCache.setExpiration(localURL, _cacheExpirationDelay);

        processSession(localURL, originalHtml);

        MMBenchMark.startTracking("DisplayPage");

        if (req.getDelegate() != null) {

            req.getDelegate().MMWebPageRequestDidFinish(url, originalHtml);
        }

        MMBenchMark.stopTracking("GetPage " + url);
    }

    /**
     * Copies the CookieManager's cookies for the URL's host onto the Jsoup connection. The cookie
     * string is split on ";" and each part at its first "=", so "a=1;b=x=y" adds a=1 and b=x=y. A
     * part without "=" makes substring throw StringIndexOutOfBoundsException. MainTask catches it
     * while building the connection and returns without calling the delegate.
     */
    private Connection setCookies(Connection conn, CookieManager cookieMng, String url) {

        String cookieString = null;
        // Add cookie
        try {
            cookieString = cookieMng.getCookie(new URL(url).getHost());
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

        if (cookieString != null) {
            String[] spCookie = cookieString.split(";");

            for (int i = 0; i < spCookie.length; i++) {
                String key = spCookie[i].substring(0, spCookie[i].indexOf("="));
                String value = spCookie[i].substring(spCookie[i].indexOf("=") + 1);
                conn = conn.cookie(key, value);
            }
        } else {
            return conn;
        }
        return conn;
    }

    /**
     * Writes each response cookie into the CookieManager for the URL's host as name=value, so that
     * setCookies sends it on later downloads.
     */
    private void saveCookies(Map<String, String> cooks, CookieManager cookieMng, String url) {

        // NOTE : Cookies will not be persisted unless you call
        // CookieSyncManager.sync() or CookieSyncManager.getInstance().sync()
        Iterator<String> keysIt = cooks.keySet().iterator();
        for (; keysIt.hasNext();) {
            String key = keysIt.next();
            try {

                cookieMng.setCookie(new URL(url).getHost(),
                        key + "=" + cooks.get(key));

            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
        }
        CookieSyncManager.getInstance().sync();

    }

    /**
     * Returns null when the page has no complete manifest block. Otherwise it returns a list,
     * possibly empty, of rows built from lines with more than two tab-separated columns. Any
     * non-null result, even an empty one, makes MainTask skip the DOM scan. A line "t\tu\tx\t120"
     * yields target t, URL u and expiration 120.
     */
    protected  ArrayList<ManifestRow> extractManifest(String page) {
        String manifest = null;
        ArrayList<ManifestRow> rows = null;

        MMBenchMark.startTracking("Exracting manifest");

        int indexStart = page.indexOf(MANIFEST_TAG_OPEN);
        if (indexStart > -1) {
            indexStart += MANIFEST_TAG_OPEN.length();
            int indexEnd = page.indexOf(MANIFEST_TAG_CLOSE, indexStart);
            if (indexEnd > -1) {
                manifest = page.substring(indexStart, indexEnd);
            }
        }

        if (!MMString.isEmpty(manifest)) {
            rows = new ArrayList<ManifestRow>();
            for (String row : MMString.split(manifest, "\n")) {
                String[] cols = MMString.split(row, "\t");
                if (cols.length > 2) {
                    rows.add(new ManifestRow(row));
                }
            }
        }

        MMBenchMark.stopTracking("Exracting manifest");

        return rows;
    }

    /**
     * Each call runs on a new thread, so its cache updates may finish after the delegate has been
     * notified. Once _nextClearSession has passed, it first clears the whole session cache and
     * schedules the next clear. It then cuts the session block, tags included, out of html and
     * parses it with SAX.
     */
    protected  void processSession(final String url, final String html) {

        MMBenchMark.startTracking("Processing session");

        new Thread(new Runnable() {

            public void run() {

                MMBenchMark.startTracking("Extracting session");

                // First delete session cache it the limit has been reached
                Long now = System.currentTimeMillis();
                if (now > _nextClearSession) {
                    MMWebPageCache.clearSession();
                    updateNextClearSession();
                }

                String session = null;

                int indexStart;

                // A null or empty page has no session block.
                if (MMString.isEmpty(html)) {
                    indexStart = -1;
                } else {
                    indexStart = html.indexOf(SESSION_TAG_OPEN);
                }
                if (indexStart > -1) {
                    int indexEnd = html.indexOf(SESSION_TAG_CLOSE, indexStart);
                    if (indexEnd > -1) {
                        session = html.substring(indexStart, indexEnd + SESSION_TAG_CLOSE.length());
                    }
                }

                MMBenchMark.stopTracking("Extracting session");

                if (!MMString.isEmpty(session)) {

                    MMLog.d("", "Session cache for " + url + "\n"+session);
                    MMBenchMark.startTracking("Parsing/Executing session");

                    try {

                        SAXParserFactory parserFactory = SAXParserFactory.newInstance();
                        SAXParser parser;

                        parser = parserFactory.newSAXParser();

                        XMLReader reader = parser.getXMLReader();

                        // The session markup comes from downloaded pages: do not resolve external entities
                        try {
                            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
                            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                        } catch (Exception ignored) {
                        }

                        ContentHandler handler = new ContentHandler() {

                            // Text of the element being read. It is reset at each start tag and
                            // appended to, because SAX may deliver one text node in several
                            // chunks.
                            private String characters;

                            public void setDocumentLocator(Locator locator) {

                            }

                            public void startPrefixMapping(String prefix, String uri)
                                    throws SAXException {

                            }

                            public void startElement(String namespaceURI, String localName,
                                    String qName, Attributes atts) throws SAXException {
                                characters = "";
                            }

                            public void endElement(String namespaceURI, String localName,
                                    String qName) throws SAXException {

                                // A key element stores the whole page html, not only the session
                                // block, under its trimmed text for this url. A remove element
                                // whose text is @ALL, in any case, clears the session cache; any
                                // other text removes that key.
                                if (qName.equalsIgnoreCase(SESSION_KEY)) {
                                    MMWebPageCache.addToSession(url, characters.trim(), html);

                                } else if (qName.equalsIgnoreCase(SESSION_REMOVE)) {

                                    if (characters.trim().equalsIgnoreCase(SESSION_ALL)) {

                                        MMWebPageCache.clearSession();
                                    } else {
                                        MMWebPageCache.removeFromSession(characters.trim());
                                    }

                                }
                            }

                            public void characters(char[] ch, int start, int length)
                                    throws SAXException {

                                characters += new String(ch, start, length);

                            }

                            public void startDocument() throws SAXException {

                            }

                            public void endDocument() throws SAXException {

                            }

                            public void ignorableWhitespace(char[] ch, int start, int length)
                                    throws SAXException {

                            }

                            public void processingInstruction(String target, String data)
                                    throws SAXException {

                            }

                            public void skippedEntity(String name) throws SAXException {

                            }

                            public void endPrefixMapping(String prefix) throws SAXException {

                            }

                        };

                        reader.setContentHandler(handler);

                        reader.parse(new InputSource(new StringReader(session)));
                    } catch (Exception e) {

                        e.printStackTrace();
                    }

                    MMBenchMark.stopTracking("Parsing/Executing session");
                }

                MMBenchMark.stopTracking("Processing session");

            }

        }).start();

    }

    /**
     * Queues a resource unless its URL mentions google-analytics, the provider is not running, the
     * URL is already queued, or its cache entry has not expired. In the last two cases the
     * element, if there is one, is rewritten to the local path at once, so the page still points
     * at the cached copy. The Resource keeps link as given; when it is null, the URL is read from
     * the element again at download time.
     */
    private synchronized void addToDownLoadListIfNeeded(String link, MMWebPageRequest req, Element e,
            Type type) {

        String url;

        if (link == null) {
            url = extractUrl(e, type);
        } else {
            url = link;
        }

        if (url.contains("google-analytics") || !running) {
            return;
        }

        if (resourcedllist.contains(url) || !MMWebPageCache.isExpired(url)) {

            if (e != null) {
                if (type == Type.css || type == Type.link) {
                    replaceUrl(e, "href");
                } else {
                    replaceUrl(e, "src");
                }
            }
            return;
        }

        resourcedllist.add(new Resource(link, req, e, type));
    }

    /**
     * Background task that obtains the page document and fills resourcedllist. params must be an
     * MMWebPageRequest followed by an Action.
     */
    private class MainTask extends AsyncTask<Object, Integer, Integer> {

        private Action action;
        private MMWebPageRequest req;

        protected Integer doInBackground(Object... params) {

            req = (MMWebPageRequest) params[0];
            action = (Action) params[1];

            // Published to the provider so that cancelRequest, changeCacheExpirationDelay and
            // downloadResources can reach the active request when the list is empty.
            currentReq = req;

            try {

                Document doc = null;

                // Erase mode reparses the cached page so the walk below can remove its resources
                // from the cache. When no page is cached, there is nothing to erase.
                if (action.isEraseAndDowloadAction()) {
                    // Download and erase

                    MMBenchMark.startTracking("Get html page");
                    // get the html page from the cache
                    String htmltxt = MMWebPageCache.getPage(getExternalLink(req.getUrl()));

                    if (htmltxt == null) {
                        return 0;
                    }

                    doc = Jsoup.parse(htmltxt);

                    MMBenchMark.stopTracking("Get html page");

                } else {

                    String url = req.getUrl();

                    String localURL = getExternalLink(url);

                    
                    // Cookies are used unless the application defines isCookiesEnabled and it
                    // returns false.
                    boolean useCookie = true;

                    try {
                        MMApplication app = MMApplication.getMMApplication();
                        if (MMReflection.methodExists(app, "isCookiesEnabled")) {
                            useCookie = (Boolean) MMReflection.invoke(app,
                                    "isCookiesEnabled", MMReflection.noParamsTypes,
                                    MMReflection.noParamsObject);
                        } 
                    } catch (Exception ename) {

                        MMLog.d("MMWebPageProvider", "isCookiesEnabled not found", ename); // not
                                                                                        // found
                                                                                        // or
                                                                                        // internal
                                                                                        // error
                    }
                
                    
                    // The hook willLoadUrl(url, activity) may substitute the address to fetch. An
                    // empty result falls back to the resolved link.
                    if (_context instanceof MMHybridActivity) {

                        try {

                            Class[] paramTypes = { String.class, MMHybridActivity.class };

                            MMApplication app = MMApplication.getMMApplication();

                            if (MMReflection.methodExists(app, "willLoadUrl")) {
                                localURL = (String) MMReflection.invoke(app, "willLoadUrl",
                                        paramTypes, localURL, _context);
                            }
                            
                        } catch (Exception ename) {

                            MMLog.d("MMWebPageProvider", "willLoadUrl not found", ename); // not
                                                                                        // found
                                                                                        // or
                                                                                        // internal
                                                                                        // error
                        }

                    }

                    if (MMString.isEmpty(localURL)) {
                        localURL = getExternalLink(url);
                    }

                    CookieManager cookieMng = null;
                    if (useCookie) {
                        cookieMng = CookieManager
                                .getInstance();
                    }

                    Connection conn;
                    try {
                        if (!useCookie) {
                            conn = Jsoup.connect(localURL)
                                    .timeout(_timeoutDelay * 1000)
                                    .userAgent(_useragent);
                        } else {
                            conn = Jsoup.connect(localURL).timeout(_timeoutDelay * 1000);

                            conn = setCookies(conn, cookieMng, localURL).userAgent(_useragent);
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                        return 0;
                    }

                    addConfigHeaders(conn);

                    // The connection has already read the timeout above, so this reset only
                    // affects the next download.
                    setTimeOut(_defaultTimeoutDelay);

                    MMBenchMark.startTracking("Downloading " + url);

                    Connection.Response resp = conn.execute();

                    MMBenchMark.stopTracking("Downloading " + url);

                    // resp.url() is the final address after Jsoup follows redirects, and it
                    // becomes the base for resolving this page's relative links.
                    if (resp.url().toString().startsWith("http")) {
                        _hosturl = resp.url().toString();
                    }

                    if (useCookie) {
                        Map<String, String> cooks = resp.cookies();
                        saveCookies(cooks, cookieMng, localURL);
                    }

                    MMBenchMark.startTracking("Parsing " + url);
                    doc = resp.parse();
                    MMBenchMark.stopTracking("Parsing " + url);

                    req.setDocument(doc);
                }

                // When the page has a manifest, it replaces the DOM walk. Each row becomes a
                // manifest Resource unless the provider has stopped, the target or URL is empty,
                // the URL mentions google-analytics, it is already queued, or its cache entry is
                // still fresh.
                ArrayList<ManifestRow> rows = extractManifest(req.getDocument().html());
                if (rows != null) {
                    synchronized (resourcedllist) {
                        MMBenchMark.startTracking("Processing manifest");
                        for (ManifestRow rr : rows) {
                            String target = rr.getTarget();
                            String link = rr.getUrl();
                            if (!running || MMString.isEmpty(target) || MMString.isEmpty(link)) {
                                continue;
                            }

                            if (link.contains("google-analytics"))
                                continue;

                            if (resourcedllist.contains(link) || MMWebPageCache.isExpired(link) == false)
                                continue;

                            resourcedllist.add(new Resource(link, req, target, rr.getExpiration()));
                        }
                        MMBenchMark.stopTracking("Processing manifest");
                    }
                } else {
                    MMBenchMark.startTracking("Processing html");
                    req.getDocument().traverse(new NodeVisitor() {

                        public void head(Node node, int depth) {

                        }

                        // Nodes are handled on leaving them, in tail, after their children have
                        // been visited.
                        public void tail(Node node, int depth) {

                            if (!running) {
                                return;
                            }

                            String nodeName = node.nodeName();

                            if (nodeName.equalsIgnoreCase("head")) {

                                Element elem = (Element) node;

                                String txt = elem.toString();

                                String tag = "expirationDelayAfter:";

                                int indexOf = txt.indexOf(tag);

                                // Without a manifest, each page's head sets _cacheExpirationDelay.
                                // It takes the integer between "expirationDelayAfter:" and the
                                // following "-->", so a head comment "<!-- expirationDelayAfter:
                                // 300 -->" gives 300. Any parse failure keeps the default.
                                _cacheExpirationDelay = _defaultCacheExpirationDelay;

                                try {

                                    int i = Integer.parseInt(txt.substring(indexOf + tag.length(),
                                            txt.indexOf("-->", indexOf)).trim());

                                    _cacheExpirationDelay = i;
                                } catch (Exception e) {
                                }

                            } else if (nodeName.equalsIgnoreCase("img")) {

                                Element elem = (Element) node;
                                String src = elem.attr("src");

                                // Inline images, whose src contains "base64", are left alone.
                                if (MMString.isEmpty(src) || src.contains("base64")) {
                                    return;
                                }

                                if (action.isEraseAndDowloadAction()) {

                                    String imageLink = extractUrl(elem, Type.image);

                                    MMWebPageCache.remove(imageLink);
                                } else {

                                    addToDownLoadListIfNeeded(null, req, elem, Type.image);
                                }

                            } else if (nodeName.equalsIgnoreCase("input")) {

                                Element elem = (Element) node;

                                String src = elem.attr("src");

                                String type = elem.attr("type");

                                if (MMString.isEmpty(type)) {
                                    return;
                                }

                                if (type.equalsIgnoreCase("image")) {

                                    if (!MMString.isEmpty(src)) {

                                        if (action.isEraseAndDowloadAction()) {

                                            String imageLink = extractUrl(elem, Type.image);

                                            MMWebPageCache.remove(imageLink);
                                        } else {

                                            addToDownLoadListIfNeeded(null, req, elem, Type.image);
                                        }
                                    }
                                }

                            } else if (nodeName.equalsIgnoreCase("link")) {

                                Element elem = (Element) node;

                                String type = elem.attr("type");
                                if (MMString.isEmpty(type)) {
                                    return;
                                }

                                if (type.contains("css")) {

                                    if (elem.hasAttr("href")) {

                                        if (action.isEraseAndDowloadAction()) {

                                            String imageLink = extractUrl(elem, Type.css);

                                            MMWebPageCache.remove(imageLink);
                                        } else {
                                            addToDownLoadListIfNeeded(null, req, elem, Type.css);
                                        }
                                    }

                                }

                            } else if (nodeName.equalsIgnoreCase("script")) {

                                Element elem = (Element) node;

                                String link = elem.attr("src");
                                // Scripts that already point to a local file are skipped.
                                if (MMString.isEmpty(link) || link.startsWith("file"))
                                    return;

                                if (action.isEraseAndDowloadAction()) {

                                    String imageLink = extractUrl(elem, Type.javascript);

                                    MMWebPageCache.remove(imageLink);
                                } else {
                                    addToDownLoadListIfNeeded(null, req, elem, Type.javascript);
                                }

                            }
                        }
                    });
                    
                    // The delegate chooses which anchors to preload. Each chosen href is also
                    // replaced by its local path inside any script whose text contains it, so
                    // pages that navigate from script reach the cached copy.
                    if (req.getDelegate().mustParseLinks()) {
                        Elements allLinks = doc.getElementsByTag("a");

                        for (Element e : allLinks) {

                            if (req.getDelegate().mustPreloadLink(e)) {

                                if (action.isEraseAndDowloadAction()) {

                                    String link = extractUrl(e, Type.link);

                                    MMWebPageCache.remove(link);

                                } else {

                                    addToDownLoadListIfNeeded(null, req, e, Type.link);
                                }

                                // handle when used in javascript webview method
                                for (Element a : doc.getElementsByTag("script")) {
                                    if (a.html().contains(e.attr("href"))) {
                                        String href = e.attr("href");

                                        a.html(a.html().replace(
                                                e.attr("href"),
                                                "file://" + MMWebPageCache.getLocalPath(href)));
                                    }
                                }

                            }
                        }
                    }

                    MMBenchMark.stopTracking("Processing html");
                }

                // pageCompleted stops the "Download Resources" tracking.
                MMBenchMark.startTracking("Download Resources");
                downloadResources();

            } catch (IOException e1) {

                // Jsoup reports connection, HTTP status and timeout failures as IOException. A
                // failed download falls back to the cached page when one exists, while in erase
                // mode the failure is dropped.
                e1.printStackTrace();

                if (action.isEraseAndDowloadAction()) {
                    return 0;
                }

                pagedllist.remove(getExternalLink(req.getUrl()));

                if (req.getDelegate() != null && !req.isCancelled()) {

                    String htmltxt = MMWebPageCache.getPage(getExternalLink(req.getUrl()));
                    if (htmltxt != null) {

                        req.getDelegate().MMWebPageRequestDidFinish(req.getUrl(), htmltxt);
                    } else {

                        req.getDelegate().MMWebPageRequestDidFail(e1.getMessage());
                    }
                }
            }

            return 0;

        }

        /**
         * In erase mode, once the cached resources are removed, a new DOWNLOAD task fetches the
         * same request afresh. It replaces dlTask, so cancelRequest reaches it.
         */
        protected void onPostExecute(Integer result) {

            if (action.isEraseAndDowloadAction()) {

                dlTask = new MainTask();

                Action action = new Action(Action.DOWNLOAD);

                Object[] param = { req, action };

                dlTask.execute(param);
            } else if (result == PAGE_COMPLETED_CODE) {

                pageCompleted(req);

            }

        }

    }

    /**
     * Only ERASE_AND_DOWNLOAD is told apart; any other value, DOWNLOAD included, means a plain
     * download.
     */
    public static class Action {

        public final static int DOWNLOAD = 1;
        public final static int ERASE_AND_DOWNLOAD = 3;

        private int action = DOWNLOAD;

        public Action(int action) {
            this.action = action;
        }

        public boolean isEraseAndDowloadAction() {
            return this.action == ERASE_AND_DOWNLOAD;
        }

    }

    public enum Type {
        /**
         * For the css-tag : <link></link>
         *
         */
        css,
        /**
         * for the html or anything eles
         *
         */
        html,
        /**
         * For the image tag
         *
         */
        image,
        /**
         * For the javascript-tag : <script></script>
         *
         */
        javascript,
        /**
         * For the link Tag
         *
         */
        link,
        /**
         * For the manifest
         *
         */
        manifest,
        /**
         * No type
         *
         */
        none
    }

    public static String getDefaultUserAgent() {
        return DEFAULT_USER_AGENT;
    }

    /**
     * Providers copy this into _useragent when they are created, so a change only affects
     * providers created afterwards.
     */
    public static void setDefaultUserAgent(String userAgent) {
        DEFAULT_USER_AGENT = userAgent;
    }

    public String getUserAgent() {
        return _useragent;
    }

    public void setUserAgent(String userAgent) {
        _useragent = userAgent;
    }

    /**
     * Callbacks for one page request. mustParseLinks turns on the anchor scan, and mustPreloadLink
     * picks each anchor to fetch.
     */
    public interface MMWebPageRequestInterface {
        void MMWebPageRequestDidFail(String error);

        void MMWebPageRequestDidFinish(String url, String html);
        
        boolean mustParseLinks();
        
        boolean mustPreloadLink(Element link);
    }

    /**
     * Looks up url exactly as given, without resolving it against the host, unlike isExpired.
     */
    public boolean isCacheContaining(String url) {
        return MMWebPageCache.contains(url);
    }
    
    /**
     * Adds the config headers, if they are defined, to the connection
     * 
     * @param connection
     *            The connection.
     */
    private void addConfigHeaders(final Connection connection) {
        // Headers are added from the configuration file, then MMHybridResourcesFile, then the
        // application. Jsoup's header() replaces a value of the same name, so the later source
        // wins.
        final MMHybridApplication application = MMHybridApplication.getMMHybridApplication();
        if (application != null) {
            final MMHybridConfigurationFile configFile = application
                    .getMMHybridConfigurationFile();
            final HashMap<String, String> configHeaders = configFile
                    .getHeaders();
            if (configHeaders != null) {
                for (final String key : configHeaders.keySet()) {
                    connection.header(key,
                            configHeaders.get(key));
                }
            }

            final HashMap<String, String> resourceHeaders = MMHybridResourcesFile
                    .getHeaders();
            if (resourceHeaders != null) {
                for (final String key : resourceHeaders.keySet()) {
                    connection.header(key,
                            resourceHeaders.get(key));
                }
            }

            final HashMap<String, String> headers = application.getHeaders();
            if (headers != null) {
                for (final String key : headers.keySet()) {
                    connection.header(key, headers.get(key));
                }
            }
        }
    }

    public boolean isExpired(String url) {
        return MMWebPageCache.isExpired(getExternalLink(url));
    }
    
    /**
     * One queued download. It is either an element resource (css, javascript, image or link) whose
     * URL may be null until read from the element, or a manifest entry with a target and an
     * expiration.
     */
    private static class Resource {

        private Element _elem = null;
        /**
         * -1 for element resources. Only manifest entries carry a real expiration, and 0 there
         * means none is applied.
         */
        private Long _exp = -1L;
        /**
         * Set once a download is sent, so repeated downloadResources calls skip the resource.
         */
        public boolean _treated = false;
        private MMWebPageRequest _req = null;
        private String _target = null;
        private Type _type = Type.none;
        private String _url = null;

        public Resource(String url, MMWebPageRequest req, String target, Long expiration) {
            _exp = expiration;
            _req = req;
            _target = target;
            _type = Type.manifest;
            _url = url;
        }

        public Resource(String url, MMWebPageRequest req, Element elem, Type type) {
            this._elem = elem;
            this._req = req;
            this._type = type;
            this._url = url;
        }

        private Element getElem() {
            return _elem;
        }

        private Long getExp() {
            return _exp;
        }

        private MMWebPageRequest getReq() {
            return _req;
        }

        private String getTarget() {
            return _target;
        }

        private Type getType() {
            return _type;
        }

        private String getUrl() {
            return _url;
        }

        public boolean isTreated() {
            return _treated;
        }

        private void setTreated(boolean treated) {
            this._treated = treated;
        }

        public void treated() {
            this.setTreated(true);
        }

    }
    
    /**
     * Parses one tab-separated manifest line. Column 0 is the target and column 1 the URL; column
     * 2 is not read. An optional non-empty column 3 is the expiration, and otherwise the static
     * default applies. A line with fewer than three columns leaves every field null, and a
     * non-numeric column 3 makes Long.parseLong throw NumberFormatException.
     */
    protected static class ManifestRow {

        private String _target;
        private String _url;
        private Long _expiration;

        public ManifestRow(String row) {
            String[] cols = MMString.split(row, "\t");
            int len = cols.length;
            if (len > 2) {
                _target = cols[0];
                _url = cols[1];
                _expiration = (long)MMWebPageProvider._defaultCacheExpirationDelay;
                if (len > 3) {
                    String exp = cols[3];
                    if (!MMString.isEmpty(exp)) {
                        _expiration = Long.parseLong(exp);
                    }
                }
            }
        }

        public Long getExpiration() {
            return _expiration;
        }

        public String getTarget() {
            return _target;
        }

        public String getUrl() {
            return _url;
        }

    }
}
