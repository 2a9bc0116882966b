package se.obvonia.stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import se.obvonia.android.mobitime.journey.Models.JourneyMapPath;
import se.obvonia.util.ProtocolBufferOutput;

/**
 * Stand-in server part: a journey's path on the map, {@code /cgi/mtc/jmp?r=<region>&rk=<route>&s=<seqno>}
 * (JourneyDetailsMapActivity; t=WGS84 and ver are not looked at). The journey is the run with the
 * journey seqno s of a vehicle on the route whose id is rk in region r, from the vehicle stream's data
 * file vehicles.txt; the answer is the route's points as a JourneyMapPath (degrees * 1E6). A journey
 * that the data does not hold is a 404.
 */
class JourneyPathHandler implements HttpHandler {

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		Map<String, String> query = StandInServer.query(exchange);
		String region = query.get("r"), route = query.get("rk"), seqno = query.get("s");
		String[] found = null;
		Set<String> runs = new HashSet<>();	// "<route>;<seqno>" of each vehicle
		for (String line : Files.readAllLines(new File(StandInServer.dataDir(), "vehicles.txt").toPath(), StandardCharsets.UTF_8)) {
			String[] f = line.split(";", -1);
			if (f[0].equals("route") && f[1].equals(route) && f[2].equals(region))
				found = f;
			else if (f[0].equals("vehicle"))
				runs.add(f[2] + ";" + f[3]);
		}
		if (found == null || !runs.contains(route + ";" + seqno)) {
			StandInServer.sendError(exchange, 404, "Unknown journey: " + route + " " + seqno + " (region " + region + ")");
			return;
		}
		String[] points = found[6].split(" ");
		int[] latitudes = new int[points.length], longitudes = new int[points.length];
		for (int i = 0; i < points.length; i++) {
			String[] p = points[i].split(",");
			latitudes[i] = (int) Math.round(Double.parseDouble(p[0]) * 1E6);
			longitudes[i] = (int) Math.round(Double.parseDouble(p[1]) * 1E6);
		}
		StandInServer.send(exchange, 200, new ProtocolBufferOutput().write(JourneyMapPath.KEY_LATITUDES, latitudes)
				.write(JourneyMapPath.KEY_LONGITUDES, longitudes).toByteArray());
	}
}
