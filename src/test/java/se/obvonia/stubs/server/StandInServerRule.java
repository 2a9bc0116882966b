package se.obvonia.stubs.server;

import org.junit.rules.ExternalResource;

import se.obvonia.android.net.XConnector;

/**
 * Starts the stand-in server on a free port and points XConnector at it for one test.
 * Use as {@code @Rule public final StandInServerRule server = new StandInServerRule();}
 * (an instance rule, so it runs inside Robolectric's sandbox with the app's classes).
 */
public class StandInServerRule extends ExternalResource {

	private StandInServer server;

	@Override
	protected void before() throws Throwable {
		server = StandInServer.start(0);
		XConnector.setServer("http://127.0.0.1:" + server.getPort());
	}

	@Override
	protected void after() {
		XConnector.setServer(null);
		server.stop();
	}

	public StandInServer getServer() {
		return server;
	}
}
