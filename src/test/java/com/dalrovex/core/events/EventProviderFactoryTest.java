/*
 * Drives the event providers that EventProviderFactory hands out, under Robolectric. It feeds them
 * shadowed Bluetooth scans, WiFi scan results and sensor readings, then checks the events that
 * listeners collect. setUp resets process-wide SDK state through SdkTestSupport.freshApp, so each
 * test starts with no cached providers and no context. Bluetooth tests enable the shadow adapter
 * first, and WiFi and sensor tests set the context before asking for a provider. Listeners append
 * into CopyOnWriteArrayList instances because deliveries can run while the test thread reads.
 */
package com.dalrovex.core.events;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.dalrovex.SdkTestSupport;
import com.dalrovex.core.data.beacon.Beacon;
import com.dalrovex.core.data.measurement.AccessPoint;
import com.dalrovex.core.events.bluetooth.BeaconScanner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowSensor;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class EventProviderFactoryTest {

	/**
	 * Thread-safe: scan deliveries append here while assertions read.
	 */
	private final List<Event> events = new CopyOnWriteArrayList<>();
	/**
	 * Flattens every tick into one list, which loses the tick boundaries; tests that need ticks
	 * use their own list-of-lists listeners.
	 */
	private final EventListener listener = events::addAll;
	private Context context;
	private SensorManager sensorManager;

	@Before
	public void setUp() throws Exception {
		// freshApp clears the cached providers and the factory's context, so getEventProvider
		// builds new providers in each test.
		context = SdkTestSupport.freshApp();
		sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
	}

	@Test
	public void androidProvidersNeedAContextAndAnEnabledAdapter() throws Exception {
		// With no context set and Bluetooth still off after freshApp, BLUETOOTH fails on the
		// adapter check and the other types fail on the missing context; the message prefix tells
		// which check fired.
		for (EventType type : new EventType[] { EventType.WIFI, EventType.ACCELEROMETER, EventType.BLUETOOTH }) {
			try {
				EventProviderFactory.getEventProvider(type);
				fail(type + " without a context or an enabled adapter");
			} catch (Exception expected) {
				assertTrue(expected.getMessage().startsWith(type == EventType.BLUETOOTH ? "Please enable" : "Context is null"));
			}
		}
	}

	@Test
	public void beaconScansBecomeBluetoothEventsUntilStop() throws Exception {
		SdkTestSupport.enableBluetooth();
		EventProvider scanner = EventProviderFactory.getEventProvider(EventType.BLUETOOTH);
		scanner.start(listener);
		SdkTestSupport.scanBeacon(100, 1, -59, -70);
		// A 49-byte copy of an iBeacon record with major 65534 and two bytes past its usual end
		// set; the test expects it to yield a beacon with a scan response and battery level 87.
		byte[] kontakt = Arrays.copyOf(SdkTestSupport.iBeaconRecord(SdkTestSupport.UUID_MALL, 65534, 2, -60), 49);
		kontakt[30] = 4;
		kontakt[48] = 87;
		SdkTestSupport.scan(kontakt, -80);
		// The 29-byte truncation and the record advertising txPower 0 are expected to produce no
		// event, which is why exactly two events arrive.
		SdkTestSupport.scan(Arrays.copyOf(kontakt, 29), -80);
		SdkTestSupport.scan(SdkTestSupport.iBeaconRecord(SdkTestSupport.UUID_MALL, 100, 3, 0), -80);
		assertTrue(SdkTestSupport.await(2000, () -> events.size() == 2));
		// The pause gives any late event from the rejected records time to appear before the count
		// is checked again.
		Thread.sleep(200);
		assertEquals(2, events.size());

		Beacon beacon = (Beacon) events.get(0).sender.getSender();
		assertEquals(EventType.BLUETOOTH, events.get(0).type);
		// values[0] carries the scan's rssi, while the advertised txPower travels on the Beacon.
		assertEquals(-70, events.get(0).values[0], 0);
		assertEquals(SdkTestSupport.UUID_MALL, beacon.getUUID());
		assertEquals(-59, beacon.getTxPower());
		assertTrue(!beacon.hasScanResponse());
		Beacon kontaktBeacon = (Beacon) events.get(1).sender.getSender();
		assertEquals(65534, kontaktBeacon.getMajor());
		assertEquals(2, kontaktBeacon.getMinor());
		assertTrue(kontaktBeacon.hasScanResponse());
		assertEquals(87, kontaktBeacon.getBatteryLevel());

		// Keeps the registered callback so it can be fired by hand after stop.
		BluetoothAdapter.LeScanCallback callback = shadowOf(BluetoothAdapter.getDefaultAdapter()).getSingleLeScanCallback();
		scanner.stop(listener);
		assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
		// A scan delivered to the old callback after stop must not produce an event.
		callback.onLeScan(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55"), -70,
				SdkTestSupport.iBeaconRecord(SdkTestSupport.UUID_MALL, 100, 1, -59));
		Thread.sleep(200);
		assertEquals(2, events.size());
	}

	@Test
	public void listenerJoiningFromAnotherThreadDuringADelivery() throws Exception {
		SdkTestSupport.enableBluetooth();
		EventProvider scanner = EventProviderFactory.getEventProvider(EventType.BLUETOOTH);
		// The slow listener counts this down, so the second listener is started while a delivery
		// is still in progress.
		CountDownLatch delivering = new CountDownLatch(1);
		EventListener slow = tick -> {
			events.addAll(tick);
			delivering.countDown();
			try {
				Thread.sleep(300);
			} catch (InterruptedException ignored) {
			}
		};
		List<Event> joined = new CopyOnWriteArrayList<>();
		EventListener joining = joined::addAll;
		scanner.start(slow);
		SdkTestSupport.scanBeacon(100, 1, -59, -70);
		assertTrue(delivering.await(2, TimeUnit.SECONDS));
		// Started from the test thread while slow is still sleeping inside onEvent.
		scanner.start(joining);
		SdkTestSupport.scanBeacon(100, 1, -59, -70);
		// Both listeners must receive the second scan: joined gets one event, and events gets its
		// second.
		assertTrue(SdkTestSupport.await(2000, () -> joined.size() == 1 && events.size() == 2));
		scanner.stop(slow);
		scanner.stop(joining);
	}

	@Test
	public void scannerStoppedAndStartedAgainKeepsOneRestartCycle() throws Exception {
		SdkTestSupport.enableBluetooth();
		// These statics are shared by all tests, so the finally block restores their defaults.
		BeaconScanner.restartScanInterval = 400;
		BeaconScanner.scannerCooldownTime = 100;
		try {
			EventProvider scanner = EventProviderFactory.getEventProvider(EventType.BLUETOOTH);
			scanner.start(listener);
			// Stops and restarts mid-cycle; a restart timer left over from the first start would
			// add extra pauses.
			Thread.sleep(250);
			scanner.stop(listener);
			scanner.start(listener);
			// One cycle pauses the scan once every 500 ms; a second, left running, doubles that.
			int pauses = 0;
			boolean scanning = true;
			// Polls every 5 ms for 2 s and counts each switch from registered callbacks to none;
			// about four 500 ms cycles fit in that window, so the bounds 2 to 5 allow for timing
			// jitter.
			for (long end = System.currentTimeMillis() + 2000; System.currentTimeMillis() < end; Thread.sleep(5)) {
				boolean now = !shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty();
				pauses += scanning && !now ? 1 : 0;
				scanning = now;
			}
			scanner.stop(listener);
			assertTrue("pauses: " + pauses, pauses >= 2 && pauses <= 5);
		} finally {
			BeaconScanner.restartScanInterval = 10000;
			BeaconScanner.scannerCooldownTime = 750;
		}
	}

	@Test
	public void distancesAndFilteredStreamsPerBeacon() throws Exception {
		SdkTestSupport.enableBluetooth();
		List<List<Event>> rssiTicks = new CopyOnWriteArrayList<>();
		List<List<Event>> distanceTicks = new CopyOnWriteArrayList<>();
		EventListener rssiListener = rssiTicks::add;
		EventListener distanceListener = distanceTicks::add;
		// A raw distance listener plus filtered BLUETOOTH and BEACON_DISTANCE streams, all fed by
		// the same scans.
		EventProviderFactory.getEventProvider(EventType.BEACON_DISTANCE).start(listener);
		EventProviderFactory.getFilteredEventProvider(EventType.BLUETOOTH).start(rssiListener);
		EventProviderFactory.getFilteredEventProvider(EventType.BEACON_DISTANCE).start(distanceListener);
		SdkTestSupport.scanBeacon(100, 1, -59, -79);
		assertTrue(SdkTestSupport.await(1000, () -> !events.isEmpty()));
		assertEquals(EventType.BEACON_DISTANCE, events.get(0).type);
		// With txPower -59 and rssi -79, the log-distance model gives 10^((-59 + 79) / 20) = 10^1
		// = 10 meters.
		assertEquals(10, events.get(0).values[0], 1e-4);

		// Beacon 2 alternates between -58 and -62; beacon 3, at -120, is below the filter's bounds.
		int[] rssi = { -58 };
		Thread scanning = SdkTestSupport.keepScanning(100, () -> {
			// Flips around -60: starting from -58, -120 - (-58) gives -62, then -58 again, so the
			// scans alternate -62, -58, -62 and so on.
			rssi[0] = -120 - rssi[0];
			SdkTestSupport.scanBeacon(100, 2, -59, rssi[0]);
			SdkTestSupport.scanBeacon(100, 3, -59, -120);
		});
		try {
			// Waits until there are several filtered rssi ticks and the latest distance tick
			// contains beacon 2.
			assertTrue(SdkTestSupport.await(5000, () -> rssiTicks.size() > 3 && ofMinor(2, distanceTicks.get(distanceTicks.size() - 1)) != null));
		} finally {
			scanning.interrupt();
		}
		Event filtered = ofMinor(2, rssiTicks.get(rssiTicks.size() - 1));
		assertEquals(EventType.BLUETOOTH, filtered.type);
		// The filtered rssi is expected near the -60 midpoint of the alternating values, within 2
		// dB.
		assertEquals(-60, filtered.values[0], 2);
		// From about -60, 10^((-59 + 60) / 20) = 10^0.05 ≈ 1.12 meters.
		assertEquals(1.12, ofMinor(2, distanceTicks.get(distanceTicks.size() - 1)).values[0], 0.3);

		// Silent past the maximum age of 3 s: dropped.
		int ticks = rssiTicks.size();
		// An empty tick after scanning stops shows that beacon 2 has been dropped.
		assertTrue(SdkTestSupport.await(5000, () -> rssiTicks.size() > ticks && rssiTicks.get(rssiTicks.size() - 1).isEmpty()));
		// Beacon 3 must be absent from every tick, not just the last one.
		for (List<Event> tick : rssiTicks) {
			assertEquals(null, ofMinor(3, tick));
		}
		EventProviderFactory.getEventProvider(EventType.BEACON_DISTANCE).stop(listener);
		EventProviderFactory.getFilteredEventProvider(EventType.BLUETOOTH).stop(rssiListener);
		EventProviderFactory.getFilteredEventProvider(EventType.BEACON_DISTANCE).stop(distanceListener);
	}

	/**
	 * Returns the event in one tick whose Beacon has this minor, or null when there is none.
	 */
	private static Event ofMinor(int minor, List<Event> tick) {
		for (Event event : tick) {
			if (((Beacon) event.sender.getSender()).getMinor() == minor) {
				return event;
			}
		}
		return null;
	}

	@Test
	public void wifiScanResultsBecomeWifiEvents() throws Exception {
		EventProviderFactory.setContext(context);
		WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		// Two access points, with rssi -55 and -75 on 2412 and 5180 MHz.
		shadowOf(wifiManager).setScanResults(List.of(
				ShadowScanResult.newInstance("mall", "00:11:22:33:44:55", "[WPA2]", -55, 2412),
				ShadowScanResult.newInstance("mall", "00:11:22:33:44:66", "[WPA2]", -75, 5180)));
		EventProvider scanner = EventProviderFactory.getEventProvider(EventType.WIFI);
		// The scan it starts ends in the scan-results broadcast.
		scanner.start(listener);
		// Running the main looper delivers the scan-results broadcast, so the events arrive before
		// stop is called.
		shadowOf(Looper.getMainLooper()).idle();
		scanner.stop(listener);

		// One event per scan result, with the second event carrying the second result.
		assertEquals(2, events.size());
		assertEquals(EventType.WIFI, events.get(1).type);
		assertEquals(-75, events.get(1).values[0], 0);
		assertEquals("00:11:22:33:44:66", ((AccessPoint) events.get(1).sender.getSender()).getBSSID());
	}

	@Test
	public void sensorEventsStepsOrientationAndHeading() throws Exception {
		EventProviderFactory.setContext(context);
		// Registers the sensors so that getDefaultSensor finds them, both in sensor() and for the
		// providers that subscribe.
		for (int type : new int[] { Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD, Sensor.TYPE_ROTATION_VECTOR }) {
			shadowOf(sensorManager).addSensor(ShadowSensor.newInstance(type));
		}
		List<Event> magnetic = new CopyOnWriteArrayList<>();
		List<Event> steps = new CopyOnWriteArrayList<>();
		List<Event> orientations = new CopyOnWriteArrayList<>();
		EventProviderFactory.getEventProvider(EventType.MAGNETIC_FIELD).start(magnetic::addAll);
		EventProviderFactory.getEventProvider(EventType.STEP).start(steps::addAll);
		EventProviderFactory.getEventProvider(EventType.ORIENTATION).start(orientations::addAll);
		// HEADING goes to the shared listener, so events.get(0) below is a heading event.
		EventProviderFactory.getEventProvider(EventType.HEADING).start(listener);

		sensor(Sensor.TYPE_MAGNETIC_FIELD, 20, -5, 40);
		assertEquals(EventType.MAGNETIC_FIELD, magnetic.get(0).type);
		// Magnetic field readings pass through unchanged.
		assertArrayEquals(new float[] { 20, -5, 40 }, magnetic.get(0).values, 0);

		// Acceleration (3, 4, 12) has magnitude √(9 + 16 + 144) = 13, well above the 9.8 of rest;
		// two such readings followed by one at rest give a single step.
		sensor(Sensor.TYPE_ACCELEROMETER, 3, 4, 12);
		sensor(Sensor.TYPE_ACCELEROMETER, 3, 4, 12);
		sensor(Sensor.TYPE_ACCELEROMETER, 0, 0, 9.8f);
		assertEquals(1, steps.size());
		// The 510 ms wait puts the next peak more than half a second after the first, and a second
		// step with value 80 is expected.
		Thread.sleep(510);
		sensor(Sensor.TYPE_ACCELEROMETER, 0, 0, 9.8f);
		sensor(Sensor.TYPE_ACCELEROMETER, 3, 4, 12);
		assertEquals(2, steps.size());
		assertEquals(EventType.STEP, steps.get(1).type);
		assertEquals(80, steps.get(1).values[0], 0);

		sensor(Sensor.TYPE_ROTATION_VECTOR, 0, 0, 0.6f, 0.8f);
		// For rotation vector x 0, y 0, z 0.6, w 0.8, the rotation matrix has 2(xy − zw) = −0.96
		// and 1 − 2(x² + z²) = 0.28, so the expected azimuth is atan2(−0.96, 0.28).
		float yaw = (float) Math.atan2(-0.96, 0.28);
		// A pure rotation about z gives this yaw with zero pitch and zero roll.
		assertArrayEquals(new float[] { yaw, 0, 0 }, orientations.get(0).values, 1e-5f);
		assertEquals(EventType.HEADING, events.get(0).type);
		assertEquals(yaw, events.get(0).values[0], 1e-5f);
	}

	/**
	 * Sends one reading of the given sensor type to every registered shadow listener, using the
	 * sensor added in the sensor test.
	 */
	private void sensor(int type, float... values) {
		shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(sensorManager.getDefaultSensor(type)).setValues(values).setTimestamp(1).build());
	}
}
