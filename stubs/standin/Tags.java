// Stand-in for the tag server (tags.example): records each tag it receives and answers 204.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

class Tags implements HttpHandler {

	private final List<Map<String, String>> received = new ArrayList<Map<String, String>>();

	@Override public synchronized void handle(HttpExchange exchange) throws IOException {
		Map<String, String> q = StandInServer.query(exchange);
		received.add(q);
		StandInServer.log("tag " + received.size() + " tid=" + q.get("tid") + " pi=" + q.get("pi") + " cg=" + q.get("cg") + " eid=" + q.get("eid"));
		StandInServer.respond(exchange, 204, "text/plain", "");
	}
}
