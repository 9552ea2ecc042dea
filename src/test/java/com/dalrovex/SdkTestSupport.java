package com.dalrovex;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageManager;

import com.dalrovex.analytics.AnalyticsService;
import com.dalrovex.core.events.AndroidEventProviderFactory;
import com.dalrovex.core.events.EventProviderFactory;
import com.dalrovex.sdk.MovinSDK;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import cloud.CloudStandIn;

/**
 * Puts the SDK's process-wide state back to that of a fresh app, points the JVM's HTTPS proxy at a
 * cloud stand-in and trusts its certificate, and plays the device's part in scans.
 */
public final class SdkTestSupport {
	public static final String CUSTOMER = "demo-mall";
	public static final String KEY_ALL = "mall-key-all";
	public static final String KEY_PROXIMITY = "mall-key-proximity";
	public static final UUID UUID_MALL = UUID.fromString("f7826da6-4fa2-4e98-8024-bc5b71e0893e");

	private static CloudStandIn standIn;
	private static int standInPort;

	private SdkTestSupport() {
	}

	/** A fresh app process: nothing initialized, no providers cached, analytics off. */
	public static Context freshApp() throws Exception {
		for (String name : new String[] { "initialized", "validCustomer", "validApikey" }) {
			setStatic(MovinSDK.class, name, false);
		}
		((List<?>) getStatic(MovinSDK.class, "availableServices")).clear();
		((Map<?, ?>) getStatic(EventProviderFactory.class, "eventProviders")).clear();
		((Map<?, ?>) getStatic(EventProviderFactory.class, "filteredEventProviders")).clear();
		setStatic(EventProviderFactory.class, "instance", null);
		setStatic(EventProviderFactory.class, "context", null);
		setStatic(AndroidEventProviderFactory.class, "beaconScanner", null);
		setStatic(AndroidEventProviderFactory.class, "androidSensor", null);
		AnalyticsService.setState(false);
		return RuntimeEnvironment.getApplication();
	}

	/** A fresh app on a device with Bluetooth on, its SDK initialized against the shared stand-in. */
	public static CloudStandIn initializedApp(String apikey, String mapId) throws Exception {
		freshApp();
		enableBluetooth();
		CloudStandIn cloud = standIn();
		initialize(CUSTOMER, apikey, mapId);
		return cloud;
	}

	/** The shared stand-in, with the proxy pointed at it. */
	public static CloudStandIn standIn() throws Exception {
		if (standIn == null) {
			standIn = new CloudStandIn("stubs/cloud-data.json");
			standInPort = standIn.start(0);
		}
		useProxyPort(standInPort);
		return standIn;
	}

	/** A stand-in of the test's own, with the proxy pointed at it; stop it to play an unreachable cloud. */
	public static CloudStandIn ownStandIn() throws Exception {
		CloudStandIn cloud = new CloudStandIn("stubs/cloud-data.json");
		useProxyPort(cloud.start(0));
		return cloud;
	}

	private static void useProxyPort(int port) throws Exception {
		System.setProperty("https.proxyHost", "localhost");
		System.setProperty("https.proxyPort", Integer.toString(port));
		TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		trust.init(CloudStandIn.keyStore());
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(null, trust.getTrustManagers(), null);
		HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
	}

	/** Initializes the SDK on a device with Bluetooth LE and waits for the callback. */
	public static Object[] initialize(String customer, String apikey, String mapId) throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		final Object[] result = new Object[3];
		final CountDownLatch done = new CountDownLatch(1);
		MovinSDK.initialize(customer, apikey, mapId, context, (success, exception) -> {
			result[0] = success;
			result[1] = exception;
			result[2] = done.getCount() == 0 ? "called twice" : null;
			done.countDown();
		});
		assertTrue("no callback", done.await(15, TimeUnit.SECONDS));
		Thread.sleep(200);
		return result;
	}

	public static BluetoothAdapter enableBluetooth() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		return adapter;
	}

	/** An iBeacon advertisement as BeaconScanner reads it. */
	public static byte[] iBeaconRecord(UUID uuid, int major, int minor, int txPower) {
		ByteBuffer record = ByteBuffer.allocate(30);
		record.put(new byte[] { 0x02, 0x01, 0x06, 0x1a, (byte) 0xff, 0x4c, 0x00, 0x02, 0x15 });
		record.putLong(uuid.getMostSignificantBits()).putLong(uuid.getLeastSignificantBits());
		record.putShort((short) major).putShort((short) minor).put((byte) txPower);
		return record.array();
	}

	/** Hands a scan record to every LE scan callback registered on the default adapter. */
	public static void scan(byte[] record, int rssi) {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		for (BluetoothAdapter.LeScanCallback callback : shadowOf(adapter).getLeScanCallbacks()) {
			callback.onLeScan(adapter.getRemoteDevice("00:11:22:33:44:55"), rssi, record);
		}
	}

	public static void scanBeacon(int major, int minor, int txPower, int rssi) {
		scan(iBeaconRecord(UUID_MALL, major, minor, txPower), rssi);
	}

	/** Runs the scans every periodMs on a thread of its own, the way a device keeps seeing beacons; interrupt it to stop. */
	public static Thread keepScanning(int periodMs, Runnable scans) {
		Thread thread = new Thread(() -> {
			try {
				while (!Thread.currentThread().isInterrupted()) {
					scans.run();
					Thread.sleep(periodMs);
				}
			} catch (InterruptedException stopped) {
			}
		});
		thread.start();
		return thread;
	}

	/** Waits up to timeoutMs for the condition. */
	public static boolean await(long timeoutMs, BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMs;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				return false;
			}
			Thread.sleep(20);
		}
		return true;
	}

	private static Field field(Class<?> owner, String name) throws Exception {
		Field field = owner.getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}

	private static Object getStatic(Class<?> owner, String name) throws Exception {
		return field(owner, name).get(null);
	}

	private static void setStatic(Class<?> owner, String name, Object value) throws Exception {
		field(owner, name).set(null, value);
	}
}
