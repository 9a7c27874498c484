// Stand-in for the wifi service's API (api.wifi-service.example): registration of customers and
// their devices by text-message code, their details, and the hotspot venues from venues.tsv.
// Every /v1 call must carry sig = MD5 of the query before "&sig=" followed by the shared secret.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

class WifiApi implements HttpHandler {

	private static final String SIGNATURE_SECRET = "o2wifi-signature";
	private static final int MAX_DEVICES = 3;

	static class Customer {
		String title = "", forename = "", surname = "", dob = "", email = "", postCode = "";
	}

	static class Device {
		String id, mac, name, created, customer, code, lastSent = "";
		boolean active;
	}

	private final SecureRandom random = new SecureRandom();
	private final List<String[]> venues = new ArrayList<String[]>();
	private final Map<String, Customer> customers = new HashMap<String, Customer>();
	private final Map<String, Device> devices = new HashMap<String, Device>();
	private final Map<String, Device> tokens = new HashMap<String, Device>();

	WifiApi() throws IOException {
		for (String line : StandInServer.read("venues.tsv").split("\n")) {
			if (!line.isEmpty() && !line.startsWith("#")) { venues.add(line.split("\t")); }
		}
	}

	@Override public synchronized void handle(HttpExchange exchange) throws IOException {
		Map<String, String> q = StandInServer.query(exchange);
		String path = exchange.getRequestURI().getPath();
		if (path.equals("/oauth2/token")) { token(exchange, q); return; }
		if (!path.equals("/v1")) { StandInServer.respond(exchange, 404, "application/json", messages("method", "Unknown path")); return; }
		String raw = exchange.getRequestURI().getRawQuery();
		int sig = raw.indexOf("&sig=");
		if (sig < 0 || !md5(raw.substring(0, sig) + SIGNATURE_SECRET).equals(q.get("sig"))) {
			StandInServer.respond(exchange, 403, "application/json", messages("sig", "Invalid signature"));
			return;
		}
		String method = String.valueOf(q.get("method"));
		StandInServer.log("api " + method);
		String answer;
		switch (method) {
			case "customer.mobile_login": answer = login(q); break;
			case "customer.mobile_signup": answer = signup(q); break;
			case "sms.send_challenge": answer = sendChallenge(q); break;
			case "venue.find_all_by_coords": answer = findByCoords(q); break;
			case "venue.find_all": answer = findAll(q); break;
			default:
				Device device = tokens.get(q.get("access_token"));
				answer = (device == null) ? messages("access_token", "Your session has expired. Please register again.") : secure(method, q, device);
		}
		StandInServer.respond(exchange, 200, "application/json", answer);
	}

	private String login(Map<String, String> q) {
		for (Device device : devices.values()) {
			if (device.mac.equals(q.get("mac_address"))) {
				return "{\"state\":\"registered\",\"data\":{\"device\":{\"id\":" + StandInServer.json(device.id) + ",\"last_sent\":" + StandInServer.json(device.lastSent) + "}}}";
			}
		}
		return "{\"state\":\"new\"}";
	}

	private String signup(Map<String, String> q) {
		if (!"1".equals(q.get("terms"))) { return messages("terms", "Please accept the terms and conditions."); }
		String mpn = String.valueOf(q.get("mpn"));
		if (!mpn.matches("\\d{6,15}")) { return messages("mpn", "Please enter a valid mobile number."); }
		String key = q.get("countrycode") + "/" + mpn;
		if (!customers.containsKey(key)) { customers.put(key, new Customer()); }
		Device device = new Device();
		device.id = String.valueOf(1000 + devices.size());
		device.mac = String.valueOf(q.get("mac_address"));
		device.name = String.valueOf(q.get("device_name"));
		device.created = new SimpleDateFormat("yyyy-MM-dd", Locale.UK).format(new Date());
		device.customer = key;
		devices.put(device.id, device);
		StandInServer.log("device " + device.id + " signed up for " + key);
		return "{\"state\":\"created\",\"data\":{\"device_created\":" + StandInServer.json(device.id) + "}}";
	}

	private String sendChallenge(Map<String, String> q) {
		Device device = devices.get(q.get("device_id"));
		if (device == null) { return messages("device_id", "This device is not known."); }
		device.code = String.format("%06d", random.nextInt(1000000));
		device.lastSent = String.valueOf(System.currentTimeMillis() / 1000);
		StandInServer.log("SMS to " + q.get("countrycode") + "/" + q.get("mpn") + ": your O2 Wifi code is " + device.code);
		return "{\"state\":\"sent\"}";
	}

	private void token(HttpExchange exchange, Map<String, String> q) throws IOException {
		Device device = devices.get(q.get("device_id"));
		if (!"sms_challenge".equals(q.get("grant_type"))) {
			StandInServer.respond(exchange, 400, "application/json", "{\"error\":\"unsupported_grant_type\",\"error_description\":\"Only sms_challenge is supported.\"}");
		}
		else if (device == null || device.code == null || !device.code.equals(q.get("verification_code"))) {
			StandInServer.respond(exchange, 400, "application/json", "{\"error\":\"invalid_grant\",\"error_description\":\"The code you entered is not valid.\"}");
		}
		else {
			device.code = null;
			String token = new BigInteger(128, random).toString(16);
			tokens.put(token, device);
			StandInServer.log("token for device " + device.id);
			StandInServer.respond(exchange, 200, "application/json", "{\"access_token\":" + StandInServer.json(token) + ",\"token_type\":\"bearer\",\"scope\":\"offline\"}");
		}
	}

	private String secure(String method, Map<String, String> q, Device device) {
		Customer customer = customers.get(device.customer);
		switch (method) {
			case "customer_detail.secure_get":
				return "{\"data\":{\"title\":" + StandInServer.json(customer.title) + ",\"forename\":" + StandInServer.json(customer.forename) + ",\"surname\":" + StandInServer.json(customer.surname)
					+ ",\"dob\":" + StandInServer.json(customer.dob) + ",\"email\":" + StandInServer.json(customer.email) + ",\"post_code\":" + StandInServer.json(customer.postCode) + "}}";
			case "customer_detail.secure_update":
				if (!String.valueOf(q.get("email")).matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) { return messages("email", "Please enter a valid email address."); }
				if (!String.valueOf(q.get("dob")).matches("\\d{4}-\\d{2}-\\d{2}")) { return messages("dob", "Please enter a valid date of birth."); }
				customer.title = q.get("title");
				customer.forename = q.get("forename");
				customer.surname = q.get("surname");
				customer.dob = q.get("dob");
				customer.email = q.get("email");
				customer.postCode = q.get("post_code");
				return "{\"state\":\"updated\"}";
			case "device.secure_activate":
				int active = 0;
				for (Device other : devices.values()) { if (other.active && other.customer.equals(device.customer)) { active++; } }
				if (!device.active && active >= MAX_DEVICES) { return messages("devices", "You have already registered " + MAX_DEVICES + " devices."); }
				device.active = true;
				return "{\"state\":\"activated\"}";
			case "device.secure_edit":
			case "device.secure_archive":
				Device target = devices.get(q.get("id"));
				if (target == null || !target.customer.equals(device.customer)) { return messages("id", "This device is not yours."); }
				if (method.equals("device.secure_edit")) { target.name = q.get("device_name"); }
				else { devices.remove(target.id); tokens.values().remove(target); }
				return "{\"state\":\"updated\"}";
			default:
				return messages("method", "Unknown method " + method);
		}
	}

	private String findByCoords(Map<String, String> q) {
		final double lat = Double.parseDouble(q.get("lat")), lon = Double.parseDouble(q.get("lon"));
		double within = Double.parseDouble(q.get("distance"));
		List<String[]> near = new ArrayList<String[]>();
		for (String[] venue : venues) { if (miles(lat, lon, venue) <= within) { near.add(venue); } }
		near.sort(Comparator.comparingDouble(venue -> miles(lat, lon, venue)));
		StringBuilder results = new StringBuilder();
		for (String[] venue : near) { results.append(results.length() == 0 ? "" : ",").append(venue(venue, String.format(Locale.UK, ",\"distance\":%.3f", miles(lat, lon, venue)))); }
		return "{\"data\":{\"results\":[" + results + "]}}";
	}

	private String findAll(Map<String, String> q) {
		int offset = Integer.parseInt(q.get("offset")), limit = Integer.parseInt(q.get("limit"));
		StringBuilder results = new StringBuilder();
		for (int i = offset; i < Math.min(venues.size(), offset + limit); i++) { results.append(results.length() == 0 ? "" : ",").append(venue(venues.get(i), "")); }
		return "{\"data\":{\"total_count\":" + venues.size() + ",\"results\":[" + results + "]}}";
	}

	//Columns: venue_id, name, postcode, address1, address2, town_city, county, country, latitude, longitude
	private static String venue(String[] v, String extra) {
		return "{\"venue_id\":" + StandInServer.json(v[0]) + ",\"name\":" + StandInServer.json(v[1]) + ",\"postcode\":" + StandInServer.json(v[2]) + ",\"address1\":" + StandInServer.json(v[3])
			+ ",\"address2\":" + StandInServer.json(v[4]) + ",\"town_city\":" + StandInServer.json(v[5]) + ",\"county\":" + StandInServer.json(v[6]) + ",\"country\":" + StandInServer.json(v[7])
			+ ",\"latitude\":" + v[8] + ",\"longitude\":" + v[9] + extra + "}";
	}

	//Great-circle distance in miles
	private static double miles(double lat, double lon, String[] venue) {
		double lat2 = Double.parseDouble(venue[8]), lon2 = Double.parseDouble(venue[9]);
		double a = Math.pow(Math.sin(Math.toRadians(lat2 - lat) / 2), 2) + Math.cos(Math.toRadians(lat)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(Math.toRadians(lon2 - lon) / 2), 2);
		return 3958.8 * 2 * Math.asin(Math.sqrt(a));
	}

	private static String messages(String field, String message) {
		return "{\"messages\":{" + StandInServer.json(field) + ":" + StandInServer.json(message) + "}}";
	}

	private static String md5(String s) {
		try { return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8)))); }
		catch (Exception e) { throw new IllegalStateException(e); }
	}
}
