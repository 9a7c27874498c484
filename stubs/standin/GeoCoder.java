// Stand-in for the geocoding service (geocoder.example): finds places from places.tsv by name,
// each with its point and the box around it.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

class GeoCoder implements HttpHandler {

	private final List<String[]> places = new ArrayList<String[]>();

	GeoCoder() throws IOException {
		for (String line : StandInServer.read("places.tsv").split("\n")) {
			if (!line.isEmpty() && !line.startsWith("#")) { places.add(line.split("\t")); }
		}
	}

	//Columns: name, latitude, longitude, north, south, east, west
	@Override public void handle(HttpExchange exchange) throws IOException {
		String address = String.valueOf(StandInServer.query(exchange).get("address")).trim().toLowerCase(Locale.UK);
		StringBuilder results = new StringBuilder();
		for (String[] p : places) {
			String name = p[0].toLowerCase(Locale.UK);
			if (address.isEmpty() || !(name.contains(address) || address.contains(name))) { continue; }
			results.append(results.length() == 0 ? "" : ",").append("{\"formatted_address\":").append(StandInServer.json(p[0]))
				.append(",\"geometry\":{\"location\":{\"lat\":").append(p[1]).append(",\"lng\":").append(p[2])
				.append("},\"viewport\":{\"northeast\":{\"lat\":").append(p[3]).append(",\"lng\":").append(p[5])
				.append("},\"southwest\":{\"lat\":").append(p[4]).append(",\"lng\":").append(p[6]).append("}}}}");
		}
		StandInServer.log("geocode " + address + (results.length() == 0 ? ": not found" : ""));
		StandInServer.respond(exchange, 200, "application/json", "{\"status\":\"" + (results.length() == 0 ? "ZERO_RESULTS" : "OK") + "\",\"results\":[" + results + "]}");
	}
}
