package se.obvonia.stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import se.obvonia.android.mobitime.patternticket.Models.PTLogEvent;
import se.obvonia.android.mobitime.patternticket.Models.PatternLayer;
import se.obvonia.android.mobitime.patternticket.Models.PatternTicket;
import se.obvonia.android.mobitime.patternticket.Models.PatternTimeSlice;
import se.obvonia.util.ProtocolBufferOutput;

/**
 * Stand-in for the ticket service: a ticket is a paid order of the billing stand-in
 * ({@link BillingHandler}); an unpaid order is no ticket. Each answer is a PatternTicket computed
 * from the order, the product (stubs/data/&lt;region&gt;/ticketproducts.txt), what was done with it
 * and the time now.
 * <ul>
 * <li>{@code /cgi/mtc/ticket?a=list&u=<user>&r=<region>}: the user's tickets, field 1 repeated.</li>
 * <li>{@code ?a=verify|activate|refund&id=<ticket>} (activate also {@code n=<travellers>}): the ticket afterwards.</li>
 * <li>{@code ?a=log&id=}: its log, PTLogEvent in field 1 repeated; {@code ?a=receipt&id=}: {1: receipt text}.</li>
 * </ul>
 */
public class TicketHandler implements HttpHandler {

	static final class Product {
		String name;
		int minutes;
		boolean activation;
		int fromHour = -1, toHour = -1;
	}

	/** What was done with a ticket. */
	private static final class State {
		long activatedAt, refundedAt, verifiedAt;
		final List<long[]> events = new ArrayList<>();
		final List<String> texts = new ArrayList<>();

		void log(int event, long time, String text) {
			events.add(new long[] { event, time });
			texts.add(text);
		}
	}

	private static final Map<String, State> states = new HashMap<>();

	static Product product(int region, String id) throws IOException {
		File file = new File(new File(StandInServer.DATA, Integer.toString(region)), "ticketproducts.txt");
		if (id == null || !file.isFile())
			return null;
		for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
			String[] f = line.split(";", -1);
			if (line.startsWith("#") || f.length < 5 || !f[0].equals(id))
				continue;
			Product p = new Product();
			p.name = f[1];
			p.minutes = Integer.parseInt(f[2].trim());
			p.activation = f[3].trim().equals("1");
			if (!f[4].isBlank()) {
				String[] h = f[4].trim().split("-");
				p.fromHour = Integer.parseInt(h[0]);
				p.toHour = Integer.parseInt(h[1]);
			}
			return p;
		}
		return null;
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		Map<String, String> query = StandInServer.query(exchange);
		String action = String.valueOf(query.get("a"));
		long now = System.currentTimeMillis();
		if (action.equals("list")) {
			ProtocolBufferOutput list = new ProtocolBufferOutput();
			for (BillingHandler.Order o : BillingHandler.paidOrders(query.get("u"))) {
				if (String.valueOf(o.region).equals(query.get("r")))
					list.write(1, ticket(o, now));
			}
			StandInServer.send(exchange, 200, list.toByteArray());
			return;
		}
		BillingHandler.Order o = BillingHandler.get(query.get("id"));
		if (o == null || o.paidAt == 0) {
			StandInServer.sendError(exchange, 404, "No such ticket");
			return;
		}
		Product p = product(o.region, o.product);
		ProtocolBufferOutput answer = new ProtocolBufferOutput();
		synchronized (states) {
			State s = state(o);
			switch (action) {
			case "verify":
				s.verifiedAt = now;
				s.log(3, now, time(now, "HH:mm:ss"));
				answer = ticket(o, now);
				break;
			case "activate":
				if (p.activation && s.activatedAt == 0 && s.refundedAt == 0) {
					s.activatedAt = now;
					s.log(2, now, query.get("n"));
				}
				answer = ticket(o, now);
				break;
			case "refund":
				long[] v = validity(o, p, s);
				if (s.refundedAt == 0 && (v[0] == 0 || now < v[1])) {
					s.refundedAt = now;
					s.log(4, now, "");
				}
				answer = ticket(o, now);
				break;
			case "log":
				for (int i = 0; i < s.events.size(); i++)
					answer.write(1, logEvent(s, i));
				break;
			case "receipt":
				s.log(5, now, "");
				answer.write(1, "Receipt " + o.id + "\n" + p.name + "\nPaid " + time(o.paidAt, "yyyy-MM-dd HH:mm"));
				break;
			default:
				StandInServer.sendError(exchange, 400, "Unknown action: " + action);
				return;
			}
		}
		StandInServer.send(exchange, 200, answer.toByteArray());
	}

	private static State state(BillingHandler.Order o) {
		State s = states.get(o.id);
		if (s == null) {
			s = new State();
			s.log(1, o.paidAt, o.product);
			states.put(o.id, s);
		}
		return s;
	}

	/** {from, to} of the ticket's validity; {0, 0} while it waits to be activated. */
	private static long[] validity(BillingHandler.Order o, Product p, State s) {
		long from = p.activation ? s.activatedAt : o.paidAt;
		long to = from == 0 ? 0 : from + p.minutes * 60000L;
		if (s.refundedAt != 0) {
			from = from == 0 ? s.refundedAt : Math.min(from, s.refundedAt);
			to = Math.min(to == 0 ? s.refundedAt : to, s.refundedAt);
		}
		return new long[] { from, to };
	}

	private static ProtocolBufferOutput logEvent(State s, int i) {
		ProtocolBufferOutput pb = new ProtocolBufferOutput();
		pb.write(PTLogEvent.KEY_EVENT, s.events.get(i)[0]);
		pb.write(PTLogEvent.KEY_TEXT, String.valueOf(s.texts.get(i)));
		pb.write(PTLogEvent.KEY_TIME, s.events.get(i)[1]);
		return pb;
	}

	static ProtocolBufferOutput ticket(BillingHandler.Order o, long now) throws IOException {
		Product p = product(o.region, o.product);
		synchronized (states) {
			State s = state(o);
			long[] v = validity(o, p, s);
			ProtocolBufferOutput t = new ProtocolBufferOutput();
			t.write(PatternTicket.KEY_ID, o.id);
			t.write(PatternTicket.KEY_NAME, p.name);

			ProtocolBufferOutput preview = new ProtocolBufferOutput();
			int flags = (v[0] == 0 ? PatternTicket.Preview.FLAG_NOT_ACTIVATED : 0)
					| (s.refundedAt != 0 ? PatternTicket.Preview.FLAG_REFUNDED : 0);
			preview.write(PatternTicket.Preview.KEY_FLAGS, flags);
			preview.write(PatternTicket.Preview.KEY_VALID_FROM, v[0]);
			preview.write(PatternTicket.Preview.KEY_VALID_TO, v[1]);
			preview.write(PatternTicket.Preview.KEY_CLIENT_FLAGS, v[0] <= now && now < v[1] ? PatternTicket.Preview.CLIENT_FLAG_ACTIVE : 0);
			t.write(PatternTicket.KEY_PREVIEW, preview);
			// The data is good for a day; then the app must fetch the ticket again.
			t.write(PatternTicket.KEY_DATA_ENDTIME, now + 24 * 3600000L);

			if (p.fromHour >= 0 && v[1] != 0) {
				ZoneId zone = ZoneId.systemDefault();
				LocalDate last = Instant.ofEpochMilli(v[1]).atZone(zone).toLocalDate();
				for (LocalDate d = Instant.ofEpochMilli(v[0]).atZone(zone).toLocalDate(); !d.isAfter(last); d = d.plusDays(1)) {
					ProtocolBufferOutput w = new ProtocolBufferOutput();
					w.write(PatternTicket.KEY_TEMPORAL_FROM, d.atTime(p.fromHour, 0).atZone(zone).toInstant().toEpochMilli());
					w.write(PatternTicket.KEY_TEMPORAL_TO, d.atTime(p.toHour, 0).atZone(zone).toInstant().toEpochMilli());
					t.write(PatternTicket.KEY_TEMPORAL, w);
				}
			}

			String until = "Valid until " + time(v[1], "HH:mm");
			t.write(PatternTicket.KEY_TIME_SLICE, slice(0, o.paidAt, 0xFF2E7D32, p.name, until, true, 3, 4, 1));
			t.write(PatternTicket.KEY_TIME_SLICE, slice(1, o.paidAt, 0xFFEF6C00, p.name, until + " (offline)", true, 3, 4, 1));
			t.write(PatternTicket.KEY_TIME_SLICE, slice(2, o.paidAt, 0xFF616161, p.name, "Not valid", false, 5, 3, 4));
			t.write(PatternTicket.KEY_TIME_SLICE, slice(4, o.paidAt, 0xFF1565C0, p.name, "Activate when you board", false, 2, 3, 4));
			if (p.fromHour >= 0)
				t.write(PatternTicket.KEY_TIME_SLICE, slice(5, o.paidAt, 0xFF546E7A, p.name,
						"Valid " + p.fromHour + "-" + p.toHour + " only", false, 3, 4));

			for (int i = s.events.size() - 1; i >= 0; i--) {
				if (s.events.get(i)[0] == 3) {
					t.write(PatternTicket.KEY_LAST_VERIFY_LOG_EVENT, logEvent(s, i));
					break;
				}
			}
			for (byte[] row : barcode(o.id + ":" + s.verifiedAt))
				t.write(PatternTicket.KEY_MATRIX_BARCODE, row);
			return t;
		}
	}

	/** A slice of the given type: background, a moving band when valid, name, line and buttons at the bottom. */
	private static ProtocolBufferOutput slice(int type, long time, int color, String name, String line, boolean moving, int... actions) {
		ProtocolBufferOutput pb = new ProtocolBufferOutput();
		pb.write(PatternTimeSlice.KEY_TYPE, type);
		pb.write(PatternTimeSlice.KEY_TIME, time);
		pb.write(PatternLayer.KEY_SHAPE, shape(PatternLayer.KIND_RECT, 0, 0, 1000, 1000, color, null, 0));
		if (moving) {
			ProtocolBufferOutput band = shape(PatternLayer.KIND_RECT, 0, 380, 120, 120, 0xFFFFFFFF, null, 0);
			band.write(PatternLayer.KEY_SHAPE_PERIOD, 3000L);
			pb.write(PatternLayer.KEY_SHAPE, band);
		}
		pb.write(PatternLayer.KEY_SHAPE, shape(PatternLayer.KIND_TEXT, 50, 100, 900, 110, 0xFFFFFFFF, name, 0));
		pb.write(PatternLayer.KEY_SHAPE, shape(PatternLayer.KIND_TEXT, 50, 250, 900, 70, 0xFFFFFFFF, line, 0));
		String[] labels = { "", "Refund", "Activate", "Details", "Receipt", "Buy" };
		int w = 1000 / actions.length;
		for (int i = 0; i < actions.length; i++) {
			pb.write(PatternLayer.KEY_SHAPE, shape(PatternLayer.KIND_BUTTON, i * w + 20, 800, w - 40, 150, 0xFFFFFFFF,
					labels[actions[i]], actions[i]));
		}
		return pb;
	}

	private static ProtocolBufferOutput shape(int kind, int x, int y, int w, int h, int color, String text, int action) {
		ProtocolBufferOutput pb = new ProtocolBufferOutput();
		pb.write(PatternLayer.KEY_SHAPE_KIND, kind);
		pb.write(PatternLayer.KEY_SHAPE_X, x);
		pb.write(PatternLayer.KEY_SHAPE_Y, y);
		pb.write(PatternLayer.KEY_SHAPE_W, w);
		pb.write(PatternLayer.KEY_SHAPE_H, h);
		pb.write(PatternLayer.KEY_SHAPE_COLOR, (long) color);
		pb.writeIfNotNull(PatternLayer.KEY_SHAPE_TEXT, text);
		if (action != 0)
			pb.write(PatternLayer.KEY_SHAPE_ACTION, action);
		return pb;
	}

	/** 21 x 21 modules from the SHA-256 chain of the text. */
	private static byte[][] barcode(String text) {
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			byte[] hash = md.digest(text.getBytes(StandardCharsets.UTF_8));
			byte[][] rows = new byte[21][21];
			for (int i = 0; i < 21 * 21; i++) {
				if (i % 256 == 0 && i > 0)
					hash = md.digest(hash);
				rows[i / 21][i % 21] = (byte) ((hash[(i % 256) / 8] >> (i % 8)) & 1);
			}
			return rows;
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String time(long ms, String pattern) {
		return new SimpleDateFormat(pattern).format(new Date(ms));
	}
}
