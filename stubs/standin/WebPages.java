// Stand-in for the web sites the app shows: the info pages (pages.example, and the same pages
// under tracking.example), the contact page for the user's address, and the sign-in page of the
// wifi portal (www.wifi-portal.example), whose link hands the number back as o2hotspot://<number>.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.util.Map;

class WebPages implements HttpHandler {

	@Override public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		if (path.equals("/app/signin")) { signIn(exchange, StandInServer.query(exchange).get("msisdn")); return; }
		int page = path.indexOf("/pa/");
		String id = page < 0 ? "" : path.substring(page + 4);
		if (id.startsWith("testemail-android/email/")) {
			String address = id.substring(id.lastIndexOf('/') + 1);
			StandInServer.respond(exchange, 200, "text/html", StandInServer.read("pages/contact.html").replace("ADDRESS", StandInServer.html(address)));
		}
		else if (!id.isEmpty() && id.matches("[\\w-]+") && new File(StandInServer.DATA, "pages/" + id + ".html").isFile()) {
			StandInServer.respond(exchange, 200, "text/html", StandInServer.read("pages/" + id + ".html"));
		}
		else { StandInServer.respond(exchange, 404, "text/html", "<html><body><h1>Page not found</h1></body></html>"); }
	}

	private void signIn(HttpExchange exchange, String number) throws IOException {
		String page = StandInServer.read("pages/signin.html");
		if (number == null) {
			StandInServer.respond(exchange, 200, "text/html", page.replace("MESSAGE", ""));
		}
		else if (!number.replace(" ", "").matches("(07|447)\\d{9}")) {
			StandInServer.respond(exchange, 200, "text/html", page.replace("MESSAGE", "Please enter a UK mobile number."));
		}
		else {
			String link = "o2hotspot://" + number.replace(" ", "");
			StandInServer.log("portal sign-in for " + number);
			StandInServer.respond(exchange, 200, "text/html", "<html><body><h1>Signed in</h1><p><a id=\"continue\" href=\"" + link + "\">Continue to the app</a></p>"
				+ "<script>window.location.href = '" + link + "';</script></body></html>");
		}
	}
}
