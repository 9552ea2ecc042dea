/*
 * Checks MovinProximityEngine in two ways. One goes through the SDK with beacons scanned until
 * stop. The other calls onEvent directly with hand-built BEACON_DISTANCE events, where each call
 * yields exactly one listener update that the test reads by index. Each update holds one
 * MovinProximityEvent per beacon, found by Beacon.equals.
 */
package com.dalrovex.proximity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dalrovex.SdkTestSupport;
import com.dalrovex.core.data.beacon.Beacon;
import com.dalrovex.core.events.Event;
import com.dalrovex.core.events.EventType;
import com.dalrovex.core.events.bluetooth.BeaconWrapper;
import com.dalrovex.sdk.MovinSDK;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class MovinProximityEngineTest {

	private static final Beacon NEAR_BEACON = new Beacon(SdkTestSupport.UUID_MALL, 100, 1, null, null, (byte) -59);
	private static final Beacon FAR_BEACON = new Beacon(SdkTestSupport.UUID_MALL, 100, 2, null, null, (byte) -59);

	private final List<List<MovinProximityEvent>> updates = new CopyOnWriteArrayList<>();

	@Before
	public void setUp() throws Exception {
		SdkTestSupport.initializedApp(SdkTestSupport.KEY_PROXIMITY, null);
	}

	@Test
	public void scannedBeaconsGetTheirProximityUntilStop() throws Exception {
		MovinProximityEngine engine = MovinSDK.createProximityEngine();
		engine.addProximityListener(updates::add);
		engine.start();
		Thread scanning = SdkTestSupport.keepScanning(100, () -> {
			SdkTestSupport.scanBeacon(100, 1, -59, -59);
			SdkTestSupport.scanBeacon(100, 2, -59, -90);
		});
		try {
			// Early updates may hold only one beacon, so the wait is for an update that holds
			// both.
			assertTrue(SdkTestSupport.await(6000, () -> !updates.isEmpty() && updates.get(updates.size() - 1).size() == 2));
			List<MovinProximityEvent> last = updates.get(updates.size() - 1);
			MovinProximityEvent near = find(last, NEAR_BEACON);
			// Taking the last two scanBeacon arguments as a and b, both expectations match 10^((a
			// − b)/20) metres: 10^0 = 1 for −59/−59, and 10^(31/20) ≈ 35.5 for −59/−90.
			assertEquals(1.0, near.distance, 0.05);
			assertTrue(near.proximity == MovinProximity.IMMEDIATE || near.proximity == MovinProximity.NEAR);
			assertEquals(MovinProximity.FAR, find(last, FAR_BEACON).proximity);
			assertEquals(35.5, find(last, FAR_BEACON).distance, 1);
		} finally {
			engine.stop();
			scanning.interrupt();
		}
		int afterStop = updates.size();
		Thread.sleep(1500);
		assertEquals(afterStop, updates.size());
	}

	@Test
	public void hysteresisFollowsTheBeaconAndALostBeaconIsReportedOnce() throws Exception {
		// Never started: events come only from the onEvent calls below, and each update is read
		// right after its call, so the listener must run within onEvent.
		MovinProximityEngine engine = new MovinProximityEngine();
		engine.addProximityListener(updates::add);

		engine.onEvent(distances(NEAR_BEACON, 0.5f));
		assertEquals(MovinProximity.IMMEDIATE, find(updates.get(0), NEAR_BEACON).proximity);
		// Hysteresis: 1.3 m keeps NEAR_BEACON, already IMMEDIATE, as IMMEDIATE, but puts the new
		// FAR_BEACON in NEAR. Then 5 m keeps FAR_BEACON NEAR, while 6 m makes it FAR and 0.9 m
		// brings NEAR_BEACON back to IMMEDIATE.
		engine.onEvent(distances(NEAR_BEACON, 1.3f, FAR_BEACON, 1.3f));
		assertEquals(MovinProximity.IMMEDIATE, find(updates.get(1), NEAR_BEACON).proximity);
		assertEquals(MovinProximity.NEAR, find(updates.get(1), FAR_BEACON).proximity);
		engine.onEvent(distances(NEAR_BEACON, 3.9f, FAR_BEACON, 5f));
		assertEquals(MovinProximity.NEAR, find(updates.get(2), NEAR_BEACON).proximity);
		assertEquals(MovinProximity.NEAR, find(updates.get(2), FAR_BEACON).proximity);
		engine.onEvent(distances(NEAR_BEACON, 0.9f, FAR_BEACON, 6f));
		assertEquals(MovinProximity.IMMEDIATE, find(updates.get(3), NEAR_BEACON).proximity);
		assertEquals(MovinProximity.FAR, find(updates.get(3), FAR_BEACON).proximity);

		// A beacon missing from an event is reported once as UNKNOWN, then dropped from the next
		// update.
		engine.onEvent(distances(FAR_BEACON, 6f));
		assertEquals(MovinProximity.UNKNOWN, find(updates.get(4), NEAR_BEACON).proximity);
		engine.onEvent(distances(FAR_BEACON, 6f));
		assertNull(find(updates.get(5), NEAR_BEACON));
		assertEquals(1, updates.get(5).size());
	}

	/**
	 * Takes alternating Beacon and Float arguments. An odd count throws
	 * ArrayIndexOutOfBoundsException, and other types throw ClassCastException.
	 */
	private static List<Event> distances(Object... beaconsAndDistances) {
		List<Event> events = new ArrayList<>();
		for (int i = 0; i < beaconsAndDistances.length; i += 2) {
			events.add(new Event(EventType.BEACON_DISTANCE, new float[] { (Float) beaconsAndDistances[i + 1] }, 0,
					new BeaconWrapper((Beacon) beaconsAndDistances[i])));
		}
		return events;
	}

	/**
	 * Returns null when the beacon is absent, which the lost-beacon check relies on.
	 */
	private static MovinProximityEvent find(List<MovinProximityEvent> events, Beacon beacon) {
		for (MovinProximityEvent event : events) {
			if (event.beacon.equals(beacon)) {
				return event;
			}
		}
		return null;
	}
}
