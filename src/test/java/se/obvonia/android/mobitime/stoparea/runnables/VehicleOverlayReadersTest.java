/*
 * Runs the three vehicle stream readers and VehicleOverlayUpdater3 against the server's vehicle
 * stream. Each reader works on its own threads and reports through a callback interface. The test
 * passes a Recorder proxy that logs every call, then polls with await until enough calls of a
 * given name have arrived. The tests cover reader 3 filling a shared IntegerMap and narrowing its
 * filter, reader 3 restarted from inside a callback, reader 1's call order and selection, reader
 * 2's raw configuration packets, and reconnection after the server is replaced.
 */
package se.obvonia.android.mobitime.stoparea.runnables;

import static org.junit.Assert.*;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.oscim.core.GeoPoint;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import se.obvonia.android.mobitime.journey.Models.JourneyMapPath;
import se.obvonia.android.mobitime.stoparea.Models.SpeedTextDescription;
import se.obvonia.android.mobitime.stoparea.Models.Vehicle;
import se.obvonia.android.mobitime.stoparea.Models.VehicleContainerObject;
import se.obvonia.android.mobitime.stoparea.runnables.callbacks.IOnAction;
import se.obvonia.android.net.XConnector;
import se.obvonia.stubs.server.StandInServer;
import se.obvonia.stubs.server.StandInServerRule;
import se.obvonia.util.IntegerMap;
import se.obvonia.util.ProtocolBufferInput;

/**
 * The three vehicle stream readers against the stand-in's /cgi/mtc/vhcls (data: stubs/data/vehicles.txt,
 * where stop area 1001 of region 1 has vehicles 101..104, and only 101 is line 1 to Harbour).
 */
@RunWith(RobolectricTestRunner.class)
public class VehicleOverlayReadersTest {

	private static final String STOP_AREA = "region=1&said=1001";
	private static final String HARBOUR = STOP_AREA + "&no=1&to=Harbour";

	@Rule
	public final StandInServerRule server = new StandInServerRule();

	@Test
	public void reader3FillsTheSharedMapAndSendsChangesThroughItsUpdater() throws Exception {
		Recorder r = new Recorder();
		IntegerMap<Vehicle> vehicles = new IntegerMap<>();
		// The reader writes into this map, and the test reads it afterwards to check the vehicles
		// directly.
		VehicleOverlayReader3 reader = new VehicleOverlayReader3(STOP_AREA, 3, r.as(VehicleOverlayReader3.IOnAction.class), vehicles);
		reader.start();

		// A session is awaited before anything else, because the configuration and vehicle calls
		// follow it.
		r.await("onNewSession", 1);
		assertEquals((byte) 1, r.first("onNewMinuteRoundingType"));
		// Index 2 is the third entry of the speed list, which starts at 25 km/h and is labelled
		// Moving.
		SpeedTextDescription speed = ((SpeedTextDescription[]) r.first("onNewSpeedDescriptionList"))[2];
		assertEquals(25, speed.minSpeed);
		assertEquals("Moving", speed.text);
		assertEquals(Set.of(101, 102, 103, 104), ids(r.await("onVehicleAdded", 4)));
		// At least eight updates and two downloads are awaited, so each vehicle has had time to
		// move before its coordinates are compared.
		r.await("onVehicleUpdated", 8);
		r.await("onDataDownloaded", 2);
		Vehicle v = vehicles.get(101);
		assertEquals("1 Harbour", v.lineName + " " + v.lineTowards);
		assertNotEquals(v.coords.get(0), v.coords.get(-1));	// it moves
		assertEquals("+2 min", v.getLatenessLabel((byte) 1));	// 90 s late
		assertEquals(Vehicle.LATENESS_LATE, v.getLatenessType());
		// A vehicle with no lateness reports Integer.MIN_VALUE as its lateness type.
		assertEquals(Integer.MIN_VALUE, vehicles.get(104).getLatenessType());
		// Node mode 3: every vehicle's route, keyed by its id.
		List<Object[]> routes = r.await("onNewRoute", 4);
		assertEquals(Set.of(101, 102, 103, 104), ids(routes));
		for (Object[] route : routes)
			if ((int) route[0] == 101)
				assertEquals(new GeoPoint(57.7, 11.95), ((JourneyMapPath) route[1]).points[0]);

		// The selection is confirmed through onSetVehicleRequestDone before the filter changes, so
		// the two requests don't overlap.
		reader.selectVehicles(new int[] { 101 });
		r.await("onSetVehicleRequestDone", 1);
		reader.setParams(HARBOUR);
		// Narrowing to Harbour removes the three other vehicles, drops their routes, and leaves
		// only 101 in the shared map.
		assertEquals(Set.of(102, 103, 104), ids(r.await("onVehicleRemoved", 3)));
		r.await("onRemoveRoute", 3);
		assertEquals(1, vehicles.size());

		reader.stop();
		// Both the reader's threads and its updater's threads must end after stop(); each check
		// gives up after about 10 s.
		awaitNoThreadIn(VehicleOverlayReader3.class);
		awaitNoThreadIn(VehicleOverlayUpdater3.class);
	}

	@Test
	public void reader3RestartedBeforeItsOldConnectionEndsKeepsTheNewSessionsUpdater() throws Exception {
		Recorder r = new Recorder();
		VehicleOverlayReader3 reader = new VehicleOverlayReader3(STOP_AREA, r.as(VehicleOverlayReader3.IOnAction.class), new IntegerMap<>());
		// A one-element array lets the hook lambda record the thread of the first repaint.
		Thread[] old = new Thread[1];
		// The first repaint restarts the reader; its old connection ends once the new session has begun.
		r.hook = name -> {
			if (name.equals("onRepaint") && old[0] == null) {
				old[0] = Thread.currentThread();
				reader.stop();
				reader.start();
				// The hook blocks the old connection's thread inside its own callback until the
				// restarted reader has begun its session, so the old connection ends only after
				// the new session exists.
				r.await("onNewSession", 2);
			}
		};
		reader.start();
		r.await("onNewSession", 2);
		// Once the old thread has ended, the selection must still reach the new session's updater
		// and be confirmed.
		old[0].join(10000);
		reader.selectVehicles(new int[] { 101 });
		r.await("onSetVehicleRequestDone", 1);
		reader.stop();
	}

	@Test
	public void reader1ClearsBeforeConnectingAndSelectsTheClosestOnRepaint() throws Exception {
		Recorder r = new Recorder();
		VehicleOverlayReader reader = new VehicleOverlayReader(STOP_AREA, r.as(IOnAction.class));
		reader.start();

		// onStartUpdater's first argument is the session id, which is used later to build an
		// updater for this session.
		String session = (String) r.first("onStartUpdater");
		// Reader 1 clears its vehicles before any other callback, including the connection's
		// first.
		assertEquals("onClear", r.calls.get(0).name);
		assertEquals((byte) 1, r.first("onNewParameterRoundingType"));
		assertEquals(3, ((SpeedTextDescription[]) r.first("onNewParameterSpeedTextDesc")).length);
		VehicleContainerObject added = (VehicleContainerObject) r.first("onVehicleAdded");
		for (Object[] updated : r.await("onVehicleUpdated", 8))
			if (((VehicleContainerObject) updated[0]).vehicle.id == added.vehicle.id)
				assertSame(added, updated[0]);
		r.await("onDataDownloaded", 1);
		int repaint = r.names().indexOf("onDataDownloaded");
		// Right after the first download, the reader selects the closest vehicle and calls
		// onAutoUpdate with false.
		assertEquals(Arrays.asList("onDataDownloaded", "onSetSelectionToClosest", "onAutoUpdate"), r.names().subList(repaint, repaint + 3));
		assertEquals(false, r.calls.get(repaint + 2).args[0]);

		// The caller's selection: its updates move the camera and refresh its information, and repaints auto-update.
		reader.setSelectedVehicle(added);
		r.await("onMoveCamera", 1);
		assertSame(added, r.first("onInformationChange"));
		// Each pass awaits the n-th onAutoUpdate call and stops at the first whose argument is
		// true, which comes once a selection exists.
		for (int n = 2; !(Boolean) r.await("onAutoUpdate", n).get(n - 1)[0]; n++);

		// The caller runs the session's updater: routes and a narrower filter.
		VehicleOverlayUpdater3 updater = new VehicleOverlayUpdater3(session, STOP_AREA, 3);
		updater.start();
		updater.setParams(HARBOUR, true);
		r.await("onNewRoute", 1);
		assertEquals(Set.of(102, 103, 104), ids(r.await("onVehicleRemoved", 3)));
		updater.stop();
		reader.stop();
	}

	@Test
	public void reader2PassesConfigPacketsRaw() throws Exception {
		Recorder r = new Recorder();
		VehicleOverlayReader2 reader = new VehicleOverlayReader2(STOP_AREA, r.as(VehicleOverlayReader2.IOnAction.class));
		reader.start();

		// onStartUpdater's second argument is the parameter string the reader was given.
		assertEquals(STOP_AREA, r.await("onStartUpdater", 1).get(0)[1]);
		List<Object[]> parameters = r.await("onNewParameter", 2);
		// Reader 2 hands the packets over undecoded: the first holds the value 1 under KEY_VALUE,
		// and the second holds an array of three, the same rounding type and speed list the other
		// readers decode.
		assertEquals(1, ((ProtocolBufferInput) parameters.get(0)[1]).getInt32(VehicleOverlayReader2.KEY_VALUE));
		assertEquals(3, ((ProtocolBufferInput) parameters.get(1)[1]).getProtocolBufferInputArray(VehicleOverlayReader2.KEY_VALUE).length);
		assertEquals(Set.of(101, 102, 103, 104), ids(r.await("onVehicleAdded", 4)));
		r.await("onVehicleUpdated", 4);
		r.await("onDataDownloaded", 1);
		// Reader 2 also keeps its own list of the vehicles it has added.
		assertEquals(4, reader.getVehicles().size());
		reader.stop();
	}

	@Test
	public void aDroppedConnectionReachesOnErrorAndEachReaderReconnects() throws Exception {
		Recorder r1 = new Recorder(), r2 = new Recorder(), r3 = new Recorder();
		VehicleOverlayReader reader1 = new VehicleOverlayReader(STOP_AREA, r1.as(IOnAction.class));
		VehicleOverlayReader2 reader2 = new VehicleOverlayReader2(STOP_AREA, r2.as(VehicleOverlayReader2.IOnAction.class));
		VehicleOverlayReader3 reader3 = new VehicleOverlayReader3(STOP_AREA, r3.as(VehicleOverlayReader3.IOnAction.class), new IntegerMap<>());
		reader1.start();
		reader2.start();
		reader3.start();
		r1.await("onStartUpdater", 1);
		r2.await("onStartUpdater", 1);
		r3.await("onNewSession", 1);

		// The server is stopped and a new one is started on a free port; XConnector is then
		// pointed at it, so the readers reconnect to the new address.
		server.getServer().stop();
		StandInServer next = StandInServer.start(0);
		XConnector.setServer("http://127.0.0.1:" + next.getPort());
		try {
			// Each reader reports the dropped connection to onError. A reconnect shows as a second
			// onStartUpdater (reader 1 clearing again first) or a second onNewSession.
			r1.await("onError", 1);
			assertNotNull(r2.first("onError"));
			assertNotNull(r3.first("onError"));
			r1.await("onClear", 2);
			r1.await("onStartUpdater", 2);
			r2.await("onStartUpdater", 2);
			r3.await("onNewSession", 2);
		} finally {
			// Stopping in finally ends the reader threads even when an await fails.
			reader1.stop();
			reader2.stop();
			reader3.stop();
			next.stop();
		}
	}

	/** The vehicle ids (or route keys) of the calls. */
	private static Set<Integer> ids(List<Object[]> calls) {
		Set<Integer> ids = new HashSet<>();
		for (Object[] args : calls) {
			Object a = args[0];
			// The first argument is either an Integer (a route key), a Vehicle or a
			// VehicleContainerObject; any other type fails the cast.
			ids.add(a instanceof Integer ? (Integer) a : a instanceof Vehicle ? ((Vehicle) a).id : ((VehicleContainerObject) a).vehicle.id);
		}
		return ids;
	}

	private static void awaitNoThreadIn(Class<?> type) throws InterruptedException {
		for (int i = 0; ; i++) {
			// A thread counts as running while any frame of its stack belongs to the given class.
			boolean running = Thread.getAllStackTraces().values().stream()
					.anyMatch(trace -> Arrays.stream(trace).anyMatch(e -> e.getClassName().equals(type.getName())));
			if (!running)
				return;
			// The check allows 200 tries 50 ms apart, about 10 s in total, before failing.
			assertTrue(type.getSimpleName() + " still runs", i < 200);
			Thread.sleep(50);
		}
	}

	/** A callback of any of the readers' interfaces that records its calls. */
	static class Recorder implements InvocationHandler {
		record Call(String name, Object[] args) {}

		/**
		 * This list is copy-on-write because reader threads append to it while the test iterates
		 * over it.
		 */
		final List<Call> calls = new CopyOnWriteArrayList<>();
		/** The readers hold their callback weakly. */
		private Object callback;
		/** Runs before a call is recorded, on the reader's thread. */
		volatile Hook hook;

		interface Hook {
			void before(String name) throws Exception;
		}

		<T> T as(Class<T> type) {
			// The proxy is kept in a field so it stays reachable while the readers hold it only
			// weakly.
			callback = Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, this);
			return type.cast(callback);
		}

		@Override
		public Object invoke(Object proxy, Method method, Object[] args) throws Exception {
			// Object methods are answered here and not recorded: equals compares by identity,
			// hashCode is 0 and toString is Recorder.
			if (method.getDeclaringClass() == Object.class)
				return method.getName().equals("equals") ? proxy == args[0] : method.getName().equals("hashCode") ? 0 : "Recorder";
			// The hook runs before the call is recorded, so a hook that blocks also delays that
			// call's entry in calls.
			if (hook != null)
				hook.before(method.getName());
			// Methods without parameters arrive with null args, which are stored as an empty
			// array.
			calls.add(new Call(method.getName(), args == null ? new Object[0] : args));
			return null;
		}

		List<String> names() {
			List<String> names = new ArrayList<>();
			for (Call call : calls)
				names.add(call.name);
			return names;
		}

		/** Waits up to 10 s until the method has been called count times; the arguments of its calls. */
		List<Object[]> await(String name, int count) throws InterruptedException {
			for (int i = 0; ; i++) {
				List<Object[]> found = new ArrayList<>();
				for (Call call : calls)
					if (call.name.equals(name))
						found.add(call.args);
				if (found.size() >= count)
					return found;
				// The wait allows 500 tries 20 ms apart, about 10 s; the failure message lists
				// every call name recorded so far.
				assertTrue("waiting for " + count + " x " + name + " in " + names(), i < 500);
				Thread.sleep(20);
			}
		}

		Object first(String name) throws InterruptedException {
			// Returns the first argument of the first call with that name, waiting for it if
			// needed.
			return await(name, 1).get(0)[0];
		}
	}
}
