package se.obvonia.stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import se.obvonia.util.ProtocolBufferInput;
import se.obvonia.util.ProtocolBufferOutput;

/**
 * Stand-in for the billing (payment) service, which cannot be had here. It keeps orders in memory
 * and answers every order unpaid: only a test's own call to {@link #markPaid(String)} pays one.
 * No request, start or setting reaches markPaid.
 * <ul>
 * <li>{@code /cgi/mtc/pay?a=order&t=<ticket (order) id>} orders the same product again for the same
 * user and answers the new order {1: id, 2: paid (false)}.</li>
 * <li>{@code ?a=register&u=<user>}, POST {3: uuid, 5: region}, registers a payment method; answered
 * {1: uuid, 2: paid (false)}.</li>
 * <li>{@code ?a=orders&u=<user>} answers the user's paid orders, field 3 repeated: {4: product, 6: paid at (ms)}.</li>
 * </ul>
 */
public class BillingHandler implements HttpHandler {

	public static final class Order {
		public final String id;
		final String user;
		final int region;
		final String product;
		/** When it was paid (ms), 0 while unpaid. */
		long paidAt;

		Order(String id, String user, int region, String product) {
			this.id = id;
			this.user = user;
			this.region = region;
			this.product = product;
		}
	}

	private static final Map<String, Order> orders = new LinkedHashMap<>();

	/** Places an unpaid order; null when the region does not sell that product. */
	public static synchronized Order order(String user, int region, String product) throws IOException {
		if (TicketHandler.product(region, product) == null)
			return null;
		Order o = new Order(UUID.randomUUID().toString(), user, region, product);
		orders.put(o.id, o);
		return o;
	}

	/** For tests only: the order counts as paid from now on. */
	public static synchronized void markPaid(String orderId) {
		Order o = orders.get(orderId);
		if (o != null && o.paidAt == 0)
			o.paidAt = System.currentTimeMillis();
	}

	static synchronized Order get(String orderId) {
		return orders.get(orderId);
	}

	/** The user's paid orders, oldest first. */
	public static synchronized List<Order> paidOrders(String user) {
		List<Order> list = new ArrayList<>();
		for (Order o : orders.values()) {
			if (o.paidAt != 0 && o.user.equals(user))
				list.add(o);
		}
		return list;
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		Map<String, String> query = StandInServer.query(exchange);
		String action = String.valueOf(query.get("a"));
		ProtocolBufferOutput answer = new ProtocolBufferOutput();
		switch (action) {
		case "order":
			Order again = get(query.get("t"));
			Order o = again == null ? null : order(again.user, again.region, again.product);
			if (o == null) {
				StandInServer.sendError(exchange, 404, "No such order: " + query.get("t"));
				return;
			}
			answer.write(1, o.id).write(2, false);
			break;
		case "register":
			ProtocolBufferInput request = new ProtocolBufferInput(exchange.getRequestBody().readAllBytes());
			answer.write(1, request.getString(3)).write(2, false);
			break;
		case "orders":
			for (Order paid : paidOrders(query.get("u")))
				answer.write(3, new ProtocolBufferOutput().write(4, paid.product).write(6, paid.paidAt));
			break;
		default:
			StandInServer.sendError(exchange, 400, "Unknown action: " + action);
			return;
		}
		StandInServer.send(exchange, 200, answer.toByteArray());
	}
}
