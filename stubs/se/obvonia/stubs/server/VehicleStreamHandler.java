package se.obvonia.stubs.server;

import static se.obvonia.android.mobitime.stoparea.runnables.VehicleOverlayReader.*;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import se.obvonia.android.mobitime.journey.Models.JourneyMapPath;
import se.obvonia.android.mobitime.stoparea.Models.SpeedTextDescription;
import se.obvonia.android.mobitime.stoparea.Models.Vehicle;
import se.obvonia.android.mobitime.stoparea.runnables.VehicleOverlayUpdater3;
import se.obvonia.util.ProtocolBufferInput;
import se.obvonia.util.ProtocolBufferOutput;

/**
 * Stand-in server part: the live vehicle stream, {@code /cgi/mtc/vhcls}, from the data file vehicles.txt.
 * A GET opens a session and streams packets in the framing of ProtocolBufferInputStreamReader (a varint
 * length, then the packet; length 0 keeps the connection alive): the session id, the region's minute
 * rounding type and speed texts, then every bt ms the updates of the vehicles that match the params as
 * they move along their routes with the clock, the removals of those that no longer match, the routes the
 * node mode asks for, an ack of a new selection, and a repaint after each batch (a keep-alive when there
 * is nothing to send). Params: region and said (stop area; no and to narrow it to a line and direction), or
 * region, jlc (line code) and js (journey seqno); nr=ALL is node mode 3; res scales the coordinates.
 * A POST to {@code ?ses=<id>} (VehicleOverlayUpdater3) changes that session's params, selected vehicles,
 * node mode and extra vehicles. Node mode 3 sends the routes of all vehicles shown, another mode but 0
 * those of the selected and extra vehicles.
 */
class VehicleStreamHandler implements HttpHandler {

	private static final int OPERATOR_SET_VEHICLE_REQUEST_DONE = 9;	// as VehicleOverlayReader3 reads it
	private static final int NODE_MODE_ALL = 3;

	private final Map<String, Session> sessions = new ConcurrentHashMap<>();
	private final AtomicInteger lastSession = new AtomicInteger();

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		if ("POST".equals(exchange.getRequestMethod()))
			update(exchange);
		else
			stream(exchange);
	}

	private void update(HttpExchange exchange) throws IOException {
		Session session = sessions.get(StandInServer.query(exchange).get("ses"));
		ProtocolBufferInput request = new ProtocolBufferInput(exchange.getRequestBody().readAllBytes());
		if (session == null) {
			StandInServer.sendError(exchange, 404, "Unknown session");
			return;
		}
		synchronized (session) {
			String params = request.getString(VehicleOverlayUpdater3.KEY_PARAMS);
			if (params != null)
				session.params = StandInServer.query(params);
			session.nodeMode = request.getInt32(VehicleOverlayUpdater3.KEY_NODE_REQUEST_MODE, session.nodeMode);
			int[] selected = request.getInt32Array(VehicleOverlayUpdater3.KEY_SELECTED_VEHICLES);
			if (selected != null) {
				session.selected = selected;
				session.selectionDone = true;
			}
			int[] extra = request.getInt32Array(VehicleOverlayUpdater3.KEY_EXTRA_VEHICLES);
			if (extra != null)
				session.extra = extra;
		}
		StandInServer.send(exchange, 200, new byte[0]);
	}

	private void stream(HttpExchange exchange) throws IOException {
		Map<String, String> query = StandInServer.query(exchange);
		Data data = new Data(new File(StandInServer.DATA, "vehicles.txt"));
		Session session = new Session();
		session.params = query;
		session.nodeMode = "ALL".equals(query.get("nr")) ? NODE_MODE_ALL : 0;
		double res = Double.parseDouble(query.getOrDefault("res", "1E6"));
		long tick = Long.parseLong(query.getOrDefault("bt", "1000"));
		String id = "s" + lastSession.incrementAndGet();
		String region = query.get("region");

		sessions.put(id, session);
		exchange.sendResponseHeaders(200, 0);
		try (OutputStream os = exchange.getResponseBody()) {
			ProtocolBufferOutput frame = new ProtocolBufferOutput();
			add(frame, packet(OPERATOR_SESSION).write(KEY_VALUE, id));
			add(frame, packet(OPERATOR_CONFIG_PARAMETER).write(KEY_ID, PARAMETER_MINUTE_ROUNDING_TYPE)
					.write(KEY_VALUE, data.rounding.getOrDefault(region, 0)));
			ProtocolBufferOutput speeds = packet(OPERATOR_CONFIG_PARAMETER).write(KEY_ID, PARAMETER_SPEED_DESCRIPTION_LIST);
			for (String[] s : data.speeds)
				if (s[1].equals(region))
					speeds.write(KEY_VALUE, new ProtocolBufferOutput().write(SpeedTextDescription.KEY_MIN_SPEED, Integer.parseInt(s[2]))
							.write(SpeedTextDescription.KEY_TEXT, s[3]));
			add(frame, speeds);

			Map<Integer, byte[]> shown = new HashMap<>();
			Set<Integer> routes = new HashSet<>();
			while (true) {
				tick(frame, data, session, shown, routes, res);
				os.write(frame.toByteArray());
				os.flush();
				frame = new ProtocolBufferOutput();
				Thread.sleep(tick);
			}
		} catch (IOException | InterruptedException e) {
			// The reader went away, or the server stops.
		} finally {
			sessions.remove(id);
			exchange.close();
		}
	}

	/** One batch: what changed for the session since the last one. */
	private static void tick(ProtocolBufferOutput frame, Data data, Session session, Map<Integer, byte[]> shown,
			Set<Integer> routes, double res) {
		long now = System.currentTimeMillis();
		Map<String, String> params;
		int nodeMode;
		Set<Integer> chosen = new HashSet<>();
		boolean ack;
		synchronized (session) {
			params = session.params;
			nodeMode = session.nodeMode;
			for (int v : session.selected)
				chosen.add(v);
			for (int v : session.extra)
				chosen.add(v);
			ack = session.selectionDone;
			session.selectionDone = false;
		}

		int start = frame.current();
		Set<Integer> visible = new HashSet<>();
		for (Bus bus : data.vehicles) {
			if (!bus.matches(params))
				continue;
			visible.add(bus.id);
			ProtocolBufferOutput state = bus.state(now, params.get("said"), res, data.stopAreas);
			byte[] bytes = state.toByteArray();
			if (!Arrays.equals(bytes, shown.put(bus.id, bytes)))
				add(frame, packet(OPERATOR_VEHICLE_UPDATE).write(KEY_ID, bus.id).write(KEY_VALUE, state.write(Vehicle.KEY_TIME, now)));
		}
		for (Iterator<Integer> it = shown.keySet().iterator(); it.hasNext();) {
			int id = it.next();
			if (!visible.contains(id)) {
				it.remove();
				add(frame, packet(OPERATOR_VEHICLE_REMOVE).write(KEY_ID, id));
			}
		}
		for (Bus bus : data.vehicles) {
			boolean wanted = visible.contains(bus.id) && (nodeMode == NODE_MODE_ALL || nodeMode != 0 && chosen.contains(bus.id));
			if (wanted && routes.add(bus.id))
				add(frame, packet(OPERATOR_JOURNEY_MAP_ROUTE).write(KEY_ID, bus.id).write(KEY_VALUE, bus.route.path(res)));
			else if (!wanted && routes.remove(bus.id))
				add(frame, packet(OPERATOR_JOURNEY_MAP_ROUTE_REMOVE).write(KEY_ID, bus.id));
		}
		if (frame.current() > start)
			add(frame, packet(OPERATOR_REPAINT));
		if (ack)
			add(frame, packet(OPERATOR_SET_VEHICLE_REQUEST_DONE));
		if (frame.current() == start)
			frame.writeVarint(0);
	}

	private static ProtocolBufferOutput packet(int operator) {
		return new ProtocolBufferOutput().write(KEY_TIME, System.currentTimeMillis()).write(KEY_OPERATOR, operator);
	}

	/** Frames a packet as ProtocolBufferInputStreamReader reads it: its length, then its bytes. */
	private static void add(ProtocolBufferOutput frame, ProtocolBufferOutput packet) {
		byte[] bytes = packet.toByteArray();
		frame.write(bytes, 0, bytes.length);
	}

	private static class Session {
		Map<String, String> params;
		int nodeMode;
		int[] selected = new int[0];
		int[] extra = new int[0];
		boolean selectionDone;
	}

	static class Data {
		final Map<String, Integer> rounding = new HashMap<>();
		final List<String[]> speeds = new ArrayList<>();
		final List<Bus> vehicles = new ArrayList<>();
		final List<String[]> stopAreas = StopAreaHandler.rows();

		Data(File file) throws IOException {
			Map<String, Route> routes = new HashMap<>();
			for (String line : Files.readAllLines(file.toPath())) {
				String[] f = line.split(";");
				switch (f[0]) {
					case "region": rounding.put(f[1], Integer.valueOf(f[2])); break;
					case "speed": speeds.add(f); break;
					case "route": routes.put(f[1], new Route(f)); break;
					case "vehicle": vehicles.add(new Bus(f, routes.get(f[2]))); break;
				}
			}
		}
	}

	static class Route {
		final String id, region, no, towards, code;
		final double[] lat, lon, at;	// degrees; metres from the first point
		final List<String> stops = new ArrayList<>();	// the stop area of each point, or null

		Route(String[] f) {
			id = f[1];
			region = f[2];
			no = f[3];
			towards = f[4];
			code = f[5];
			String[] points = f[6].split(" ");
			lat = new double[points.length];
			lon = new double[points.length];
			at = new double[points.length];
			for (int i = 0; i < points.length; i++) {
				String[] p = points[i].split(",");
				lat[i] = Double.parseDouble(p[0]);
				lon[i] = Double.parseDouble(p[1]);
				stops.add(p.length > 2 ? p[2] : null);
				if (i > 0)
					at[i] = at[i - 1] + 111195 * Math.hypot(lat[i] - lat[i - 1], (lon[i] - lon[i - 1]) * Math.cos(Math.toRadians(lat[i])));
			}
		}

		ProtocolBufferOutput path(double res) {
			int[] lats = new int[lat.length], lons = new int[lon.length];
			for (int i = 0; i < lat.length; i++) {
				lats[i] = (int) Math.round(lat[i] * res);
				lons[i] = (int) Math.round(lon[i] * res);
			}
			return new ProtocolBufferOutput().write(JourneyMapPath.KEY_LATITUDES, lats).write(JourneyMapPath.KEY_LONGITUDES, lons);
		}
	}

	static class Bus {
		final int id, seqno, speed;
		final long offset;
		final Integer lateness;
		final Route route;

		Bus(String[] f, Route route) {
			id = Integer.parseInt(f[1]);
			this.route = route;
			seqno = Integer.parseInt(f[3]);
			offset = Long.parseLong(f[4]) * 1000;
			speed = Integer.parseInt(f[5]);
			lateness = f.length > 6 ? Integer.valueOf(f[6]) : null;
		}

		boolean matches(Map<String, String> p) {
			return route.region.equals(p.get("region")) && (p.get("said") == null || route.stops.contains(p.get("said")))
					&& is(p.get("no"), route.no) && is(p.get("to"), route.towards)
					&& is(p.get("jlc"), route.code) && is(p.get("js"), Integer.toString(seqno));
		}

		private static boolean is(String wanted, String value) {
			return wanted == null || wanted.isEmpty() || wanted.equals(value);
		}

		/**
		 * Where the vehicle is at the time; deptime is the scheduled time of its line's next departure at the
		 * stop area said as /cgi/mtc/sa gives it, else when it leaves that stop (else the first) on this run.
		 */
		ProtocolBufferOutput state(long now, String said, double res, List<String[]> stopAreas) {
			double metresPerMs = speed / 3600.0;
			long elapsed = Math.floorMod(now - offset, (long) (route.at[route.at.length - 1] / metresPerMs));
			double d = elapsed * metresPerMs;
			int i = 0;
			while (i < route.at.length - 2 && route.at[i + 1] <= d)
				i++;
			double f = (d - route.at[i]) / (route.at[i + 1] - route.at[i]);
			String[] stopArea = StopAreaHandler.stopArea(stopAreas, route.region, said);
			List<long[]> next = stopArea == null ? List.of()
					: StopAreaHandler.departures(stopAreas, stopArea, route.no, route.towards, 1, now);
			long deptime = !next.isEmpty() ? next.get(0)[1]
					: now - elapsed + (long) (route.at[Math.max(0, route.stops.indexOf(said))] / metresPerMs)
							- (lateness == null ? 0 : lateness * 1000L);
			ProtocolBufferOutput state = new ProtocolBufferOutput()
					.write(Vehicle.KEY_LATITUDE, Math.round((route.lat[i] + f * (route.lat[i + 1] - route.lat[i])) * res))
					.write(Vehicle.KEY_LONGITUDE, Math.round((route.lon[i] + f * (route.lon[i + 1] - route.lon[i])) * res))
					.write(Vehicle.KEY_LINE_NAME, route.no).write(Vehicle.KEY_LINE_TOWARDS, route.towards)
					.write(Vehicle.KEY_SPEED, speed).write(Vehicle.KEY_DEPTIME, deptime);
			return lateness == null ? state : state.writeS32(Vehicle.KEY_LATENESS, lateness);
		}
	}
}
