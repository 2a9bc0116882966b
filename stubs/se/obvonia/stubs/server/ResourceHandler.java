package se.obvonia.stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Map;

/**
 * Stand-in server part: resource files, {@code /cgi/mtc/res?r=<region>&n=<file name>}, served from
 * the data folder's {@code <region>/} subfolder (region 0 holds what belongs to no region).
 * A file it does not have is a 404 with a message.
 */
class ResourceHandler implements HttpHandler {

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		Map<String, String> query = StandInServer.query(exchange);
		String name = query.get("n");
		int region;
		try {
			region = Integer.parseInt(query.get("r"));
		} catch (NumberFormatException e) {
			StandInServer.sendError(exchange, 400, "Bad region: " + query.get("r"));
			return;
		}
		// Plain file names only, so a request cannot leave the region's folder.
		File file = name == null || name.isEmpty() || name.contains("/") || name.contains("\\") || name.startsWith(".")
				? null : new File(new File(StandInServer.dataDir(), Integer.toString(region)), name);
		if (file == null || !file.isFile()) {
			StandInServer.sendError(exchange, 404, "Resource not found: " + name + " (region " + region + ")");
			return;
		}
		StandInServer.send(exchange, 200, Files.readAllBytes(file.toPath()));
	}
}
