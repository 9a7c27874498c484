// Stand-in for the web site of the hybrid example app (hybrid.example): its version and
// configuration files, pages, style sheets, scripts and images, from the files in hybrid/ beside
// this file, and the bridge scripts from the app's assets (/js/).
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Map;

class HybridSite implements HttpHandler {

	private static final Map<String, String> TYPES = Map.of("html", "text/html; charset=utf-8", "xml", "text/xml; charset=utf-8",
		"css", "text/css; charset=utf-8", "js", "application/javascript; charset=utf-8", "png", "image/png", "mp4", "video/mp4", "pdf", "application/pdf");

	@Override public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		File file = path.startsWith("/js/") ? new File("src/main/assets", path.substring(4)) : new File(StandInServer.DATA, "hybrid" + path);
		String type = TYPES.get(path.substring(path.lastIndexOf('.') + 1));
		StandInServer.log("hybrid GET " + path + (exchange.getRequestHeaders().containsKey("X-Hybrid-Example") ? " (with the configured header)" : ""));
		if (path.contains("..") || type == null || !file.isFile()) {
			StandInServer.respond(exchange, 404, "text/html", "<html><body><h1>Not found</h1></body></html>");
			return;
		}
		byte[] body = Files.readAllBytes(file.toPath());
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
	}
}
