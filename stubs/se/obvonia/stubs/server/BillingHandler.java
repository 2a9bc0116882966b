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
 * <li>{@code /cgi/mtc/pay?a=order&u=<user>&r=<region>&p=<product>} orders one of the region's products
 * (stubs/data/&lt;region&gt;/ticketproducts.txt) and answers the order {1: id, 2: paid (0/1)};
 * {@code ?a=order&t=<ticket (order) id>} orders the same product again for the same user.</li>
 * <li>{@code ?a=status&o=<order id>} answers the order the same way.</li>
 * <li>{@code ?a=register&u=<user>}, POST {3: uuid, 5: region}, registers a payment method; answered the same way, unpaid.</li>
 * <li>{@code ?a=orders&u=<user>} answers the user's paid orders, field 3 repeated:
 * {1: id, 2: paid, 4: product, 5: region, 6: paid at (ms)}.</li>
 * </ul>
 */
public class BillingHandler implements HttpHandler {

	public static final class Order {
		public final String id;
		public final String user;
		public final int region;
		public final String product;
		/** When it was paid (ms), 0 while unpaid. */
		public long paidAt;

		Order(String id, String user, int region, String product) {
			this.id = id;
			this.user = user;
			this.region = region;
			this.product = product;
		}

		ProtocolBufferOutput toProtocolBuffer() {
			ProtocolBufferOutput pb = new ProtocolBufferOutput();
			pb.write(1, id);
			pb.write(2, paidAt != 0);
			pb.write(4, product);
			pb.write(5, region);
			pb.write(6, paidAt);
			return pb;
		}
	}

	private static final Map<String, Order> orders = new LinkedHashMap<>();

	/** Places an unpaid order; null when the region does not sell that product. */
	public static synchronized Order order(String user, int region, String product) throws IOException {
		if (user == null || user.isEmpty() || TicketHandler.product(region, product) == null)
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

	public static synchronized Order get(String orderId) {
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
		String a = String.valueOf(query.get("a"));
		Order o;
		switch (a) {
		case "order":
			Order again = get(String.valueOf(query.get("t")));
			try {
				o = again != null ? order(again.user, again.region, again.product)
						: order(query.get("u"), Integer.parseInt(String.valueOf(query.get("r"))), query.get("p"));
			} catch (NumberFormatException e) {
				o = null;
			}
			break;
		case "status":
			o = get(String.valueOf(query.get("o")));
			break;
		case "register":
			// A payment method to register (PaymentActivity): the posted request {3: uuid, 5: region}; never paid here.
			ProtocolBufferInput request = new ProtocolBufferInput(exchange.getRequestBody().readAllBytes());
			o = new Order(request.getString(3), String.valueOf(query.get("u")), request.getInt32(5, 0), null);
			break;
		case "orders":
			ProtocolBufferOutput list = new ProtocolBufferOutput();
			for (Order paid : paidOrders(String.valueOf(query.get("u"))))
				list.write(3, paid.toProtocolBuffer());
			StandInServer.send(exchange, 200, list.toByteArray());
			return;
		default:
			StandInServer.sendError(exchange, 400, "Unknown action: " + a);
			return;
		}
		if (o == null) {
			StandInServer.sendError(exchange, 404, "No such order or product");
			return;
		}
		ProtocolBufferOutput pb = new ProtocolBufferOutput();
		pb.write(1, o.id);
		pb.write(2, o.paidAt != 0);
		StandInServer.send(exchange, 200, pb.toByteArray());
	}
}
