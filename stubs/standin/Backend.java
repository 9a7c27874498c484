// Stand-in for the app's backend (backend.example, over HTTPS): o2devid stores a device's id with
// its mobile number and answers SUCCESS once it has.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

class Backend implements HttpHandler {

	private final Map<String, String> numbers = new HashMap<String, String>();

	@Override public synchronized void handle(HttpExchange exchange) throws IOException {
		Map<String, String> q = StandInServer.query(exchange);
		if (!exchange.getRequestURI().getPath().equals("/pl/app/o2devid")) { StandInServer.respond(exchange, 404, "text/plain", "Not found"); return; }
		String devid = q.get("devid"), msisdn = q.get("msisdn");
		if (devid == null || devid.isEmpty() || msisdn == null || !msisdn.matches("\\+?\\d{6,15}")) {
			StandInServer.respond(exchange, 200, "text/plain", "ERROR missing or invalid devid or msisdn");
			return;
		}
		numbers.put(devid, msisdn);
		StandInServer.log("o2devid stored " + devid + " for " + msisdn + " (" + q.get("devtype") + ")");
		StandInServer.respond(exchange, 200, "text/plain", "SUCCESS");
	}
}
