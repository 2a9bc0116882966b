package se.obvonia.stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.util.Map;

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
		for (VehicleStreamHandler.Bus bus : new VehicleStreamHandler.Data(new File(StandInServer.DATA, "vehicles.txt")).vehicles) {
			if (bus.route.id.equals(route) && bus.route.region.equals(region) && Integer.toString(bus.seqno).equals(seqno)) {
				StandInServer.send(exchange, 200, bus.route.path(1E6).toByteArray());
				return;
			}
		}
		StandInServer.sendError(exchange, 404, "Unknown journey: " + route + " " + seqno + " (region " + region + ")");
	}
}
