/*
 * Checks MovinSDK on a fresh app whose setUp, unlike MovinSDKCloudTest's, does not call
 * SdkTestSupport.enableBluetooth. Creating an engine before initialize must throw, and initialize
 * must then fail for lack of Bluetooth LE.
 */
package com.dalrovex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.dalrovex.SdkTestSupport;
import com.dalrovex.core.exceptions.BluetoothLowEnergyNotSupportedException;
import com.dalrovex.core.exceptions.SDKNotInitializedException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class MovinSDKTest {

	private Context context;

	@Before
	public void setUp() throws Exception {
		context = SdkTestSupport.freshApp();
	}

	@Test
	public void startOnDeviceWithoutBluetoothLowEnergy() throws Exception {
		try {
			MovinSDK.createPositioningEngine();
			fail("created an engine before initialize");
		} catch (SDKNotInitializedException expected) {
		}

		AtomicReference<Object[]> result = new AtomicReference<>();
		// The callback's success flag and exception are read right after the call, so the failure
		// must be reported synchronously.
		MovinSDK.initialize("demo-mall", "mall-key-all", context, (success, ex) -> result.set(new Object[] { success, ex }));
		assertEquals(false, result.get()[0]);
		assertTrue(result.get()[1] instanceof BluetoothLowEnergyNotSupportedException);
	}
}
