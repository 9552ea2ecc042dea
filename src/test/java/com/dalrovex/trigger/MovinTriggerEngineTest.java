/*
 * Checks MovinTriggerEngine through the SDK with a scanned beacon, and directly through
 * onProximityUpdate with lists built by at(), which are read at once after each call. The shared
 * listener appends uuid/major/minor strings to fired, and this list keeps growing across the fresh
 * engines made inside one test.
 */
package com.dalrovex.trigger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dalrovex.SdkTestSupport;
import com.dalrovex.core.data.beacon.Beacon;
import com.dalrovex.proximity.MovinProximity;
import com.dalrovex.proximity.MovinProximityEvent;
import com.dalrovex.sdk.MovinSDK;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class MovinTriggerEngineTest {

	private static final Beacon FIRST = new Beacon(SdkTestSupport.UUID_MALL, 100, 1, null, null, (byte) -59);
	private static final Beacon SECOND = new Beacon(SdkTestSupport.UUID_MALL, 100, 2, null, null, (byte) -59);

	private final List<String> fired = new CopyOnWriteArrayList<>();
	private final MovinTriggerListener listener = (uuid, major, minor) -> fired.add(uuid + "/" + major + "/" + minor);

	@Before
	public void setUp() throws Exception {
		SdkTestSupport.initializedApp(SdkTestSupport.KEY_ALL, null);
	}

	@Test
	public void aBeaconComingWithinThreeMetresFiresOnce() throws Exception {
		MovinTriggerEngine engine = MovinSDK.createTriggerEngine();
		engine.addTriggerListener(listener);
		engine.start();
		Thread scanning = SdkTestSupport.keepScanning(100, () -> SdkTestSupport.scanBeacon(100, 1, -59, -60));
		try {
			// After the first fire, the beacon keeps being scanned for four more seconds, yet
			// fired must still hold that one entry only.
			assertTrue(SdkTestSupport.await(6000, () -> !fired.isEmpty()));
			Thread.sleep(4000);
		} finally {
			engine.stop();
			scanning.interrupt();
		}
		assertEquals(List.of(SdkTestSupport.UUID_MALL + "/100/1"), fired);
	}

	@Test
	public void aFiredBeaconFiresAgainOnlyAfterCoolingDownAndTheDelay() throws Exception {
		MovinTriggerEngine engine = new MovinTriggerEngine();
		engine.addTriggerListener(listener);
		// With a 300 ms delay, the first update at 1 m fires. A repeat, a move to 20 m and a
		// return to 1 m add nothing. After 350 ms, two updates at 1 m add one fire. An UNKNOWN
		// update, a wait and two more at 1 m add another.
		engine.setCooldownDelay(300);
		engine.onProximityUpdate(at(FIRST, 1));
		engine.onProximityUpdate(at(FIRST, 1));
		engine.onProximityUpdate(at(FIRST, 20));
		engine.onProximityUpdate(at(FIRST, 1));
		assertEquals(1, fired.size());
		Thread.sleep(350);
		engine.onProximityUpdate(at(FIRST, 1));
		engine.onProximityUpdate(at(FIRST, 1));
		assertEquals(2, fired.size());

		engine.onProximityUpdate(at(FIRST, -1));
		Thread.sleep(350);
		engine.onProximityUpdate(at(FIRST, 1));
		engine.onProximityUpdate(at(FIRST, 1));
		assertEquals(3, fired.size());
	}

	@Test
	public void presetsFilterAndTheClosestBeaconDecideWhatFires() throws Exception {
		MovinTriggerEngine engine = new MovinTriggerEngine();
		engine.addTriggerListener(listener);
		// Both updates are labelled NEAR by at(), so it is the 35 m distance that the default
		// preset rejects and IN_RANGE accepts.
		engine.onProximityUpdate(at(FIRST, 35));
		assertTrue(fired.isEmpty());
		engine.setPreset(MovinTriggerPreset.IN_RANGE);
		engine.onProximityUpdate(at(FIRST, 35));
		assertEquals(List.of(SdkTestSupport.UUID_MALL + "/100/1"), fired);

		engine = new MovinTriggerEngine();
		engine.addTriggerListener(listener);
		engine.setBeaconFilter(events -> {
			List<MovinProximityEvent> kept = new ArrayList<>(events);
			kept.removeIf(event -> event.beacon.equals(SECOND));
			return kept;
		});
		// The filter removes SECOND before the engine sees it, so fired keeps only the earlier
		// entry for FIRST.
		engine.onProximityUpdate(at(SECOND, 1));
		assertEquals(1, fired.size());

		engine = new MovinTriggerEngine();
		engine.addTriggerListener(listener);
		List<MovinProximityEvent> both = at(FIRST, 2.5f);
		both.addAll(at(SECOND, 1.5f));
		// With FIRST at 2.5 m and SECOND at 1.5 m in one update, only the closer SECOND fires.
		engine.onProximityUpdate(both);
		assertEquals(List.of(SdkTestSupport.UUID_MALL + "/100/1", SdkTestSupport.UUID_MALL + "/100/2"), fired);
	}

	/**
	 * Distance −1 marks UNKNOWN, and any other distance is labelled NEAR whatever its value.
	 */
	private static List<MovinProximityEvent> at(Beacon beacon, float distance) {
		List<MovinProximityEvent> events = new ArrayList<>();
		events.add(new MovinProximityEvent(distance == -1 ? MovinProximity.UNKNOWN : MovinProximity.NEAR, distance, beacon));
		return events;
	}
}
