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
import java.util.Comparator;
import java.util.List;

import se.obvonia.android.mobitime.callabableTraffic.Activities.MyBookedJourneysActivity;
import se.obvonia.util.ProtocolBufferOutput;

/**
 * Stand-in server part: the booked journeys (call-up traffic) of a region,
 * {@code /cgi/mtc/bookings?r=<region>}, from the data folder's {@code <region>/bookings.txt}
 * ({@code days from today;HH:mm;from;to}). It answers those that have not left yet, soonest first,
 * each {1: from, 2: to, 3: departure (ms)} in field 1; a region without the file has none.
 */
class BookingsHandler implements HttpHandler {

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		File file = new File(new File(StandInServer.DATA, String.valueOf(StandInServer.query(exchange).get("r"))), "bookings.txt");
		List<String[]> bookings = new ArrayList<>();
		long now = System.currentTimeMillis();
		for (String line : file.isFile() ? Files.readAllLines(file.toPath(), StandardCharsets.UTF_8) : new ArrayList<String>()) {
			String[] f = line.split(";");
			if (!line.startsWith("#") && f.length >= 4 && departure(f) >= now)
				bookings.add(f);
		}
		bookings.sort(Comparator.comparingLong(BookingsHandler::departure));
		ProtocolBufferOutput list = new ProtocolBufferOutput();
		for (String[] f : bookings) {
			list.write(MyBookedJourneysActivity.KEY_BOOKINGS, new ProtocolBufferOutput()
					.write(MyBookedJourneysActivity.KEY_FROM, f[2].trim())
					.write(MyBookedJourneysActivity.KEY_TO, f[3].trim())
					.write(MyBookedJourneysActivity.KEY_DEPARTURE, departure(f)));
		}
		StandInServer.send(exchange, 200, list.toByteArray());
	}

	private static long departure(String[] f) {
		return LocalDate.now().plusDays(Integer.parseInt(f[0].trim())).atTime(LocalTime.parse(f[1].trim()))
				.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
	}
}
