package se.obvonia.stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;

/**
 * Stand-in server part: a resource file's validity checksum, {@code /cgi/mtc/resv?r=<region>&n=<file name>},
 * the MD5 digest (16 bytes) of the file that {@link ResourceHandler} serves for the same query.
 * A file it does not have is a 404 with a message.
 */
class ChecksumHandler implements HttpHandler {

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		Map<String, String> query = StandInServer.query(exchange);
		String name = query.get("n");
		String region = query.get("r");
		// Plain file names and region numbers only, so a request cannot leave the data folder.
		File file = name == null || name.isEmpty() || name.contains("/") || name.contains("\\") || name.startsWith(".")
				|| region == null || !region.matches("\\d+")
				? null : new File(new File(StandInServer.dataDir(), region), name);
		if (file == null || !file.isFile()) {
			StandInServer.sendError(exchange, 404, "Resource not found: " + name + " (region " + region + ")");
			return;
		}
		try {
			StandInServer.send(exchange, 200, MessageDigest.getInstance("MD5").digest(Files.readAllBytes(file.toPath())));
		} catch (NoSuchAlgorithmException e) {
			throw new IOException(e);
		}
	}
}
