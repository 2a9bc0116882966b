package se.obvonia.stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import se.obvonia.android.mobitime.stoparea.Models.StopAreaJourneyLink;
import se.obvonia.android.mobitime.stoparea.Tasks.FetchStopareaTimesTask;
import se.obvonia.util.ProtocolBufferOutput;

/**
 * Stand-in server part: a stop area's departures, {@code /cgi/mtc/sa?id=<stop area>&region=<region>},
 * the next {@value #PER_LINE} of each line, or one line's next {@value #LINE_DEPARTURES} with
 * {@code &no=<line>&to=<towards>}. They are computed from the timetables in the data folder's
 * {@value #FILE} and the request time; a departure within {@value #REALTIME_MINUTES} minutes has
 * real time (the line's delay). An unknown stop area is a 404.
 */
class StopAreaHandler implements HttpHandler {

	static final String FILE = "stopareas.txt";
	static final int PER_LINE = 2;
	static final int LINE_DEPARTURES = 10;
	static final int REALTIME_MINUTES = 30;

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		Map<String, String> query = StandInServer.query(exchange);
		String id = query.get("id"), region = query.get("region"), no = query.get("no");
		List<String[]> rows = rows();
		String[] settings = stopArea(rows, region, id);
		if (settings == null) {
			StandInServer.sendError(exchange, 404, "Unknown stop area: " + id + " (region " + region + ")");
			return;
		}
		List<long[]> times = departures(rows, settings, no, query.get("to"), no == null ? PER_LINE : LINE_DEPARTURES,
				System.currentTimeMillis());

		ProtocolBufferOutput out = new ProtocolBufferOutput();
		for (long[] t : times) {
			String[] f = rows.get((int) t[3]);
			ProtocolBufferOutput departure = new ProtocolBufferOutput();
			departure.write(StopAreaJourneyLink.KEY_LINE_NR, f[3]);
			departure.write(StopAreaJourneyLink.KEY_TOWARDS, f[4]);
			departure.write(StopAreaJourneyLink.KEY_DEPTIME, t[1]);
			if (t[2] == 1)
				departure.write(StopAreaJourneyLink.KEY_RT_DEPTIME, t[0]);
			if (!f[5].isEmpty())
				departure.write(StopAreaJourneyLink.KEY_TRACK, f[5]);
			if (!f[10].isEmpty())
				departure.write(StopAreaJourneyLink.KEY_DEVIATIONS, f[10]);
			out.write(FetchStopareaTimesTask.KEY_DEPARTURE, departure);
		}
		out.write(FetchStopareaTimesTask.KEY_VIEW_TYPE, Integer.parseInt(settings[3]));
		out.write(FetchStopareaTimesTask.KEY_MINUTE_ROUNDING_TYPE, Integer.parseInt(settings[4]));
		out.write(FetchStopareaTimesTask.KEY_SHOW_MISSING_REALTIME, settings[5].equals("1"));
		StandInServer.send(exchange, 200, out.toByteArray());
	}

	/** The rows of the data file, split into their fields. */
	static List<String[]> rows() throws IOException {
		List<String[]> rows = new ArrayList<>();
		for (String line : Files.readAllLines(new File(StandInServer.DATA, FILE).toPath(), StandardCharsets.UTF_8))
			if (!line.startsWith("#"))
				rows.add(line.split(";", -1));
		return rows;
	}

	/** The settings row of the stop area id in the region, or null. */
	static String[] stopArea(List<String[]> rows, String region, String id) {
		for (String[] f : rows)
			if (f[0].equals("stoparea") && f[1].equals(region) && f[2].equals(id))
				return f;
		return null;
	}

	/**
	 * The next departures at the stop area of its lines numbered no towards to (any when null), at most
	 * perLine of each, in the order they leave: {expected, scheduled, real time 0/1, index in rows}.
	 */
	static List<long[]> departures(List<String[]> rows, String[] stopArea, String no, String to, int perLine, long now) {
		ZoneId zone = ZoneId.of(stopArea[6]);
		List<long[]> times = new ArrayList<>();
		for (int i = 0; i < rows.size(); i++) {
			String[] f = rows.get(i);
			if (!f[0].equals("line") || !f[1].equals(stopArea[1]) || !f[2].equals(stopArea[2])
					|| no != null && !f[3].equals(no) || to != null && !f[4].equals(to))
				continue;
			LocalTime first = LocalTime.parse(f[6]), last = LocalTime.parse(f[7]);
			int every = Integer.parseInt(f[8]);
			boolean hasRealtime = !f[9].equals("-");
			long delay = hasRealtime ? Long.parseLong(f[9]) * 1000 : 0;
			List<long[]> own = new ArrayList<>();
			// Yesterday's late departures may still be due; tomorrow's first ones follow today's last.
			LocalDate today = LocalDate.now(zone);
			for (LocalDate day = today.minusDays(1); !day.isAfter(today.plusDays(1)); day = day.plusDays(1)) {
				long start = day.atTime(first).atZone(zone).toInstant().toEpochMilli();
				long end = day.atTime(last).atZone(zone).toInstant().toEpochMilli();
				for (long t = start; t <= end; t += every * 60000L) {
					boolean realtime = hasRealtime && t - now <= REALTIME_MINUTES * 60000L;
					long expected = realtime ? t + delay : t;
					if (expected >= now)
						own.add(new long[] { expected, t, realtime ? 1 : 0, i });
				}
			}
			own.sort((a, b) -> Long.compare(a[0], b[0]));
			times.addAll(own.subList(0, Math.min(own.size(), perLine)));
		}
		times.sort((a, b) -> Long.compare(a[0], b[0]));
		return times;
	}
}
