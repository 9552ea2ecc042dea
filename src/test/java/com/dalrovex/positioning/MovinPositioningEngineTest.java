/*
 * Runs the positioning engine end to end under Robolectric. Most tests start an engine from
 * MovinSDK.createPositioningEngine and feed beacon scans through SdkTestSupport.keepScanning on a
 * background thread. The test thread polls what the shared listener recorded with
 * SdkTestSupport.await, then stops the engine and interrupts the scanner in a finally block. One
 * test drives RFPositioner and PositionSmoother directly to check the floor rule. Another sends a
 * shadow rotation-vector event to check the heading.
 */
package com.dalrovex.positioning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.dalrovex.SdkTestSupport;
import com.dalrovex.core.data.geo.GeoLatLng;
import com.dalrovex.core.data.measurement.FloorPosition;
import com.dalrovex.sdk.MovinSDK;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.json.JSONObject;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import cloud.CloudStandIn;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class MovinPositioningEngineTest {

	/**
	 * Thread-safe collections, because listener callbacks append from engine threads while the
	 * test thread reads and polls them.
	 */
	private final List<FloorPosition> positions = new CopyOnWriteArrayList<>();
	private final AtomicInteger lostConnections = new AtomicInteger();
	private final AtomicInteger unknownLocations = new AtomicInteger();
	private final MovinPositioningListener listener = new MovinPositioningListener() {
		public void updatedPosition(FloorPosition position) {
			positions.add(position);
		}

		public void lostConnection() {
			lostConnections.incrementAndGet();
		}

		public void unknownLocation() {
			unknownLocations.incrementAndGet();
		}
	};

	@Before
	public void setUp() throws Exception {
		SdkTestSupport.initializedApp(SdkTestSupport.KEY_ALL, null);
	}

	@Test
	public void knownBeaconsGiveSmoothedPositionsUntilStop() throws Exception {
		MovinPositioningEngine engine = MovinSDK.createPositioningEngine();
		engine.addPositioningListener(listener);
		engine.start();
		Thread scanning = SdkTestSupport.keepScanning(200, () -> {
			SdkTestSupport.scanBeacon(100, 1, -59, -60);
			SdkTestSupport.scanBeacon(100, 2, -59, -70);
		});
		try {
			// Waiting for more than 30 updates, not just the first, means the checks below apply
			// to a position late in the smoothed sequence.
			assertTrue(SdkTestSupport.await(6000, () -> positions.size() > 30));
			FloorPosition last = positions.get(positions.size() - 1);
			assertEquals(0, last.floor, 0);
			assertEquals(52.0000182, last.position.lat, 0.00002);
			assertEquals(5.0, last.position.lng, 0.00002);
			// No sensor is added to the shadow SensorManager in this test, so the heading is
			// expected to remain 0.
			assertEquals(0, engine.getHeading(), 0);
		} finally {
			engine.stop();
			scanning.interrupt();
		}
		// Stopping must also unregister the Bluetooth LE scan callback, which the shadow adapter
		// would still list.
		assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
		// The 300 ms pause lets callbacks already under way land before counting. The next 1500 ms
		// must then bring no new position.
		Thread.sleep(300);
		int afterStop = positions.size();
		Thread.sleep(1500);
		assertEquals(afterStop, positions.size());
		assertEquals(0, unknownLocations.get());
	}

	@Test
	public void unknownBeaconsGiveUnknownLocationOnce() throws Exception {
		MovinPositioningEngine engine = MovinSDK.createPositioningEngine();
		engine.addPositioningListener(listener);
		long start = System.currentTimeMillis();
		engine.start();
		Thread scanning = SdkTestSupport.keepScanning(200, () -> SdkTestSupport.scanBeacon(999, 9, -59, -60));
		try {
			// The unknownLocation callback must not come before about five seconds (4900 ms allows
			// for timer slack), but must come within seven.
			assertTrue(SdkTestSupport.await(7000, () -> unknownLocations.get() > 0));
			assertTrue(System.currentTimeMillis() - start >= 4900);
			// Another 5.5 s must still leave exactly one callback and no position, so the report
			// is not repeated while the beacon stays unknown.
			Thread.sleep(5500);
			assertEquals(1, unknownLocations.get());
			assertTrue(positions.isEmpty());
		} finally {
			engine.stop();
			scanning.interrupt();
		}
	}

	@Test
	public void stoppedCloudGivesLostConnectionOnce() throws Exception {
		CloudStandIn cloud = SdkTestSupport.ownStandIn();
		MovinPositioningEngine engine = MovinSDK.createPositioningEngine();
		engine.addPositioningListener(listener);
		engine.start();
		Thread scanning = SdkTestSupport.keepScanning(200, () -> SdkTestSupport.scanBeacon(100, 1, -59, -60));
		try {
			assertTrue(SdkTestSupport.await(6000, () -> !positions.isEmpty()));
			// CloudStandIn.stop closes the proxy socket and stops the HTTPS server, so every later
			// request from the engine fails to connect.
			cloud.stop();
			long stopped = System.currentTimeMillis();
			assertTrue(SdkTestSupport.await(15000, () -> lostConnections.get() > 0));
			// The lost connection may be reported no sooner than 9 s after the cloud went away,
			// and the pause below checks that it is reported only once.
			assertTrue(System.currentTimeMillis() - stopped >= 9000);
			Thread.sleep(2000);
			assertEquals(1, lostConnections.get());
		} finally {
			engine.stop();
			scanning.interrupt();
			SdkTestSupport.standIn();
		}
	}

	@Test
	public void floorChangeIsPassedOnAtTheThirdAnswer() throws Exception {
		RFPositioner positioner = new RFPositioner();
		PositionSmoother smoother = new PositionSmoother(positioner, null);
		// The smoother and positioner refer to each other: one through the constructor, the other
		// through this setter.
		positioner.setPositionSmoother(smoother);
		List<Double> floors = new CopyOnWriteArrayList<>();
		positioner.addEventListener(new RFPositionerListener() {
			public void onPosition(FloorPosition fp) {
				floors.add(fp.floor);
			}

			public void lostConnection() {
			}

			public void unknownLocation() {
			}
		});
		// Trace: the first 0 is passed on at once. The three 1s give 0, 0, 1, so a new floor
		// appears at its third consecutive answer. The 2 and the first two 3s keep 1, because each
		// change restarts the count. The third 3 gives 3, and every answer yields one onPosition.
		for (double floor : new double[] { 0, 1, 1, 1, 2, 3, 3, 3 }) {
			// Each answer has the same "position" shape that CloudStandIn.getPosition puts in
			// successful replies, all at one point so only the floor varies.
			JSONObject answer = new JSONObject().put("position", new FloorPosition(floor, new GeoLatLng(52, 5)).toJSONObject());
			positioner.processSuccessfulPositionRequest(answer);
		}
		assertEquals(List.of(0.0, 0.0, 0.0, 1.0, 1.0, 1.0, 1.0, 3.0), floors);
	}

	@Test
	public void headingFollowsTheRotationSensor() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		// Added so that getDefaultSensor can return these sensors when the engine starts.
		for (int type : new int[] { Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD, Sensor.TYPE_ROTATION_VECTOR }) {
			shadowOf(sensorManager).addSensor(ShadowSensor.newInstance(type));
		}
		MovinPositioningEngine engine = MovinSDK.createPositioningEngine();
		engine.start();
		try {
			shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
					.setSensor(sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR))
					.setValues(new float[] { 0, 0, 0.6f, 0.8f }).setTimestamp(1).build());
			// This is the azimuth that SensorManager.getRotationMatrixFromVector and
			// getOrientation give: R[1] = 2xy − 2zw = −0.96 and R[4] = 1 − 2x² − 2z² = 0.28, so
			// atan2(−0.96, 0.28) ≈ −1.287 rad.
			assertEquals(Math.atan2(-0.96, 0.28), engine.getHeading(), 1e-4);
		} finally {
			engine.stop();
		}
		// After stop, no sensor listener may remain registered.
		assertFalse(shadowOf(sensorManager).getListeners().size() > 0);
	}
}
