/*
 * Checks MovinSDK.initialize and engine creation. setUp starts a fresh app, calls
 * SdkTestSupport.standIn and enables Bluetooth. SdkTestSupport.initialize returns an array whose
 * first element is the success flag and whose second is the reported exception.
 */
package com.dalrovex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dalrovex.SdkTestSupport;
import com.dalrovex.core.exceptions.InvalidApikeyException;
import com.dalrovex.core.exceptions.InvalidCustomerException;
import com.dalrovex.core.exceptions.ServiceNotAvailableException;
import com.dalrovex.core.http.UrlFactory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.ConnectException;

@RunWith(RobolectricTestRunner.class)
public class MovinSDKCloudTest {

	@Before
	public void setUp() throws Exception {
		SdkTestSupport.freshApp();
		SdkTestSupport.standIn();
		SdkTestSupport.enableBluetooth();
	}

	@Test
	public void initializeWithKnownCustomerAndKey() throws Exception {
		Object[] result = SdkTestSupport.initialize(SdkTestSupport.CUSTOMER, SdkTestSupport.KEY_ALL, null);
		// The exception serves as the assertion message, so a failed initialize shows why.
		assertEquals(String.valueOf(result[1]), true, result[0]);
		assertNull(result[1]);
		assertNull(result[2]);
		assertNotNull(MovinSDK.createProximityEngine());
	}

	@Test
	public void cloudAddressesAreHttpsAndDeleteNamesItsMeasurement() {
		UrlFactory.setCustomer(SdkTestSupport.CUSTOMER);
		// CloudStandIn.handle takes the host's first label as the customer and answers
		// /customerExists only under the label box.
		assertTrue(UrlFactory.customerExistsURL().startsWith("https://box."));
		String delete = UrlFactory.deleteMeasurementURL("m-42");
		assertTrue(delete, delete.startsWith("https://demo-mall.") && delete.contains("/deleteMeasurement?measurementId=m-42&apiKey="));
	}

	@Test
	public void initializeReportsEachFailureOnce() throws Exception {
		Object[] unknownCustomer = SdkTestSupport.initialize("no-such-customer", SdkTestSupport.KEY_ALL, null);
		assertEquals(false, unknownCustomer[0]);
		assertTrue(unknownCustomer[1] instanceof InvalidCustomerException);
		assertNull(unknownCustomer[2]);

		Object[] wrongKey = SdkTestSupport.initialize(SdkTestSupport.CUSTOMER, "wrong-key", null);
		assertEquals(false, wrongKey[0]);
		assertTrue(wrongKey[1] instanceof InvalidApikeyException);

		// Stopping this server closes its proxy port, so the SDK's connection is refused and
		// surfaces as ConnectException.
		SdkTestSupport.ownStandIn().stop();
		try {
			Object[] noCloud = SdkTestSupport.initialize(SdkTestSupport.CUSTOMER, SdkTestSupport.KEY_ALL, null);
			assertEquals(false, noCloud[0]);
			assertTrue(String.valueOf(noCloud[1]), noCloud[1] instanceof ConnectException);
		} finally {
			SdkTestSupport.standIn();
		}
	}

	@Test
	public void createEngineChecksCustomerThenKeyThenService() throws Exception {
		// After each initialize, engine creation must throw the matching error: customer first,
		// then key, then service. CloudStandIn gives a bad customer and a bad key the same message
		// on every request except box /customerExists, so only that request tells them apart.
		SdkTestSupport.initialize("no-such-customer", SdkTestSupport.KEY_ALL, null);
		try {
			MovinSDK.createTriggerEngine();
			fail();
		} catch (InvalidCustomerException expected) {
		}
		SdkTestSupport.initialize(SdkTestSupport.CUSTOMER, "wrong-key", null);
		try {
			MovinSDK.createTriggerEngine();
			fail();
		} catch (InvalidApikeyException expected) {
		}
		// For this to pass, the services CloudStandIn returns for KEY_PROXIMITY must allow
		// proximity but not positioning.
		SdkTestSupport.initialize(SdkTestSupport.CUSTOMER, SdkTestSupport.KEY_PROXIMITY, null);
		try {
			MovinSDK.createPositioningEngine();
			fail();
		} catch (ServiceNotAvailableException expected) {
		}
		assertNotNull(MovinSDK.createProximityEngine());
	}
}
