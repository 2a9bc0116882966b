package se.obvonia.stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Map;

/**
 * Stand-in server part: resource files, {@code /cgi/mtc/res?r=<region>&n=<file name>}, served from
 * the data folder's {@code <region>/} subfolder. A file it does not have is a 404 with a message.
 */
class ResourceHandler implements HttpHandler {

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		Map<String, String> query = StandInServer.query(exchange);
		String name = query.get("n"), region = query.get("r");
		File file = new File(new File(StandInServer.DATA, region), name);
		if (!file.isFile()) {
			StandInServer.sendError(exchange, 404, "Resource not found: " + name + " (region " + region + ")");
			return;
		}
		StandInServer.send(exchange, 200, answer(Files.readAllBytes(file.toPath())));
	}

	/** The answer for the file's content: the content itself. */
	byte[] answer(byte[] content) throws IOException {
		return content;
	}
}
