// Stand-in for Amazon SNS (sns.us-east-1.amazonaws.com, over HTTPS), in its query/XML form: the
// platform endpoints of push tokens, and the subscriptions of endpoints to topics.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

class Sns implements HttpHandler {

	private static final String NS = "http://sns.amazonaws.com/doc/2010-03-31/";

	private final Map<String, String> endpoints = new HashMap<String, String>();
	private final Map<String, String[]> subscriptions = new HashMap<String, String[]>();

	@Override public synchronized void handle(HttpExchange exchange) throws IOException {
		Map<String, String> form = new HashMap<String, String>();
		for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) { form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8)); }
		}
		String action = String.valueOf(form.get("Action"));
		StandInServer.log("sns " + action);
		if (!String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")).startsWith("AWS4-HMAC-SHA256 Credential=")) {
			error(exchange, 403, "IncompleteSignature", "The request must be signed.");
			return;
		}
		switch (action) {
			case "CreatePlatformEndpoint": {
				String application = String.valueOf(form.get("PlatformApplicationArn")), token = form.get("Token");
				if (!application.matches("arn:aws:sns:[\\w-]+:\\d+:app/GCM/[\\w.-]+") || token == null) { error(exchange, 400, "InvalidParameter", "Invalid platform application or token."); return; }
				String key = application + "|" + token;
				if (!endpoints.containsKey(key)) { endpoints.put(key, application.replace(":app/", ":endpoint/") + "/" + UUID.randomUUID()); }
				StandInServer.log("sns endpoint " + endpoints.get(key) + " for " + token + " (" + form.get("CustomUserData") + ")");
				ok(exchange, action, "<EndpointArn>" + endpoints.get(key) + "</EndpointArn>");
				return;
			}
			case "Subscribe": {
				String topic = String.valueOf(form.get("TopicArn")), endpoint = form.get("Endpoint");
				if (!topic.matches("arn:aws:sns:[\\w-]+:\\d+:[\\w-]+") || !"application".equals(form.get("Protocol")) || !endpoints.containsValue(endpoint)) { error(exchange, 400, "InvalidParameter", "Invalid topic, protocol or endpoint."); return; }
				String subscription = topic + ":" + UUID.randomUUID();
				subscriptions.put(subscription, new String[] { topic, endpoint });
				StandInServer.log("sns subscribed " + endpoint + " to " + topic);
				ok(exchange, action, "<SubscriptionArn>" + subscription + "</SubscriptionArn>");
				return;
			}
			case "Unsubscribe": {
				String[] removed = subscriptions.remove(form.get("SubscriptionArn"));
				if (removed == null) { error(exchange, 404, "NotFound", "Subscription does not exist."); return; }
				StandInServer.log("sns unsubscribed " + removed[1] + " from " + removed[0]);
				ok(exchange, action, null);
				return;
			}
			default:
				error(exchange, 400, "InvalidAction", "Unknown action " + action);
		}
	}

	private static void ok(HttpExchange exchange, String action, String result) throws IOException {
		StandInServer.respond(exchange, 200, "text/xml", "<" + action + "Response xmlns=\"" + NS + "\">"
			+ (result == null ? "" : "<" + action + "Result>" + result + "</" + action + "Result>")
			+ "<ResponseMetadata><RequestId>" + UUID.randomUUID() + "</RequestId></ResponseMetadata></" + action + "Response>");
	}

	private static void error(HttpExchange exchange, int status, String code, String message) throws IOException {
		StandInServer.respond(exchange, status, "text/xml", "<ErrorResponse xmlns=\"" + NS + "\"><Error><Type>Sender</Type><Code>" + code + "</Code><Message>"
			+ StandInServer.html(message) + "</Message></Error><RequestId>" + UUID.randomUUID() + "</RequestId></ErrorResponse>");
	}
}
