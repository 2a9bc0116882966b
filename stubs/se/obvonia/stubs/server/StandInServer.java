package se.obvonia.stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the app's backend, which cannot be had here: a small HTTP server (the JDK's
 * com.sun.net.httpserver) on 127.0.0.1 that computes its answers from the request and the data
 * files in {@link #DATA}. The app reaches it through XConnector, whose server address tests and
 * the start command point at {@link #getPort()}.
 * Run alone: {@code java ... se.obvonia.stubs.server.StandInServer [port]} (default 8080).
 */
public class StandInServer {

	/** The data folder, relative to the project root. */
	static final File DATA = new File("stubs/data");

	private final HttpServer server;
	private final ExecutorService executor;

	private StandInServer(HttpServer server, ExecutorService executor) {
		this.server = server;
		this.executor = executor;
	}

	/** Starts the server on the given port of 127.0.0.1; 0 takes a free port. */
	public static StandInServer start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/cgi/mtc/res", new ResourceHandler());
		server.createContext("/cgi/mtc/vhcls", new VehicleStreamHandler());
		server.createContext("/cgi/mtc/jmp", new JourneyPathHandler());
		server.createContext("/cgi/mtc/resv", new ChecksumHandler());
		server.createContext("/cgi/mtc/sa", new StopAreaHandler());
		server.createContext("/cgi/mtc/regions", new RegionsHandler());
		server.createContext("/cgi/mtc/pay", new BillingHandler());
		server.createContext("/cgi/mtc/ticket", new TicketHandler());
		server.createContext("/cgi/mtc/ua", new UserAccountHandler());
		server.createContext("/cgi/mtc/bookings", new BookingsHandler());
		// A thread per exchange, as the vehicle stream holds its exchange open.
		ExecutorService executor = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "stand-in-server");
			t.setDaemon(true);
			return t;
		});
		server.setExecutor(executor);
		server.start();
		return new StandInServer(server, executor);
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
		executor.shutdownNow();
	}

	/** The request's query parameters, decoded. */
	static Map<String, String> query(HttpExchange exchange) {
		return query(exchange.getRequestURI().getRawQuery());
	}

	/** The parameters of a query string ("a=1&b=2"), decoded. */
	static Map<String, String> query(String query) {
		Map<String, String> map = new HashMap<>();
		if (query != null) {
			for (String pair : query.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0)
					map.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
							URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return map;
	}

	/** Sends a whole answer with the given status and closes the exchange. */
	static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream os = exchange.getResponseBody()) {
			os.write(body);
		}
	}

	/** Sends an error status with a plain text message, which XConnector hands on in its HttpException. */
	static void sendError(HttpExchange exchange, int status, String message) throws IOException {
		send(exchange, status, message.getBytes(StandardCharsets.UTF_8));
	}

	public static void main(String[] args) throws IOException {
		StandInServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("Stand-in server on http://127.0.0.1:" + server.getPort());
	}
}
