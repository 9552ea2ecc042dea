/*
 * Checks AnalyticsService against a local CloudStandIn server. It covers how a device ID is
 * issued, stored in a file and reused, and what happens when the cloud is unreachable or there is
 * no map ID. It also checks that a running positioning engine uploads its positions. setUp gives
 * each test an SDK initialized with KEY_ALL and map-1 while analytics is off, so each test first
 * turns analytics on with setState(true) before asking for an ID.
 */
package com.dalrovex.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.Build;

import com.dalrovex.SdkTestSupport;
import com.dalrovex.core.exceptions.InvalidMapIdException;
import com.dalrovex.core.utils.FileNameFactory;
import com.dalrovex.core.utils.Utils;
import com.dalrovex.positioning.MovinPositioningEngine;
import com.dalrovex.sdk.MovinSDK;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileWriter;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import cloud.CloudStandIn;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsServiceTest {

	private CloudStandIn cloud;

	@Before
	public void setUp() throws Exception {
		cloud = SdkTestSupport.initializedApp(SdkTestSupport.KEY_ALL, "map-1");
	}

	@Test
	public void deviceIdIsIssuedSavedAndReused() throws Exception {
		AnalyticsService.setState(true);
		Object[] first = analyticsId();
		assertNull(first[1]);
		String id = (String) first[0];
		// The cloud must have registered an asset under the issued ID, with this device's
		// manufacturer-model string and its OS release.
		CloudStandIn.Asset asset = cloud.getAsset(id);
		assertEquals(Build.MANUFACTURER + "-" + Build.MODEL, asset.deviceModel);
		assertEquals(Build.VERSION.RELEASE, asset.osVersion);
		File idFile = new File(FileNameFactory.getInstance().getAnalyticsIDFileName());
		assertTrue(idFile.getPath().startsWith(org.robolectric.RuntimeEnvironment.getApplication().getFilesDir().getPath()));
		assertEquals(id, Utils.getStringFromFile(idFile));

		// After the service is turned off and on again, the saved ID is expected back unchanged,
		// and no new one is issued.
		AnalyticsService.setState(false);
		AnalyticsService.setState(true);
		assertEquals(id, analyticsId()[0]);

		// The cloud does not know the ID written here, so the service must replace it with a newly
		// issued one and write that to the same file.
		try (FileWriter writer = new FileWriter(idFile)) {
			writer.write("unknown-device");
		}
		AnalyticsService.setState(false);
		AnalyticsService.setState(true);
		String replaced = (String) analyticsId()[0];
		assertNotEquals(id, replaced);
		assertNotNull(cloud.getAsset(replaced));
		assertEquals(replaced, Utils.getStringFromFile(idFile));
	}

	@Test
	public void unreachableCloudOffStateAndMissingMapId() throws Exception {
		// Analytics is still off after setUp, so no instance exists yet.
		assertNull(AnalyticsService.getInstance());

		// This server is started and at once stopped, which leaves the proxy pointing at a closed
		// port; the ID request must then fail with an exception and no ID.
		SdkTestSupport.ownStandIn().stop();
		try {
			AnalyticsService.setState(true);
			Object[] result = analyticsId();
			assertNull(result[0]);
			assertNotNull(result[1]);
		} finally {
			// Points the proxy back at the shared server, so the rest of the test and later tests
			// can reach the cloud.
			SdkTestSupport.standIn();
		}

		SdkTestSupport.initialize(SdkTestSupport.CUSTOMER, SdkTestSupport.KEY_ALL, null);
		try {
			AnalyticsService.getInstance();
			fail("no map id, yet an analytics service");
		} catch (InvalidMapIdException expected) {
		}
	}

	@Test
	public void positionsOfARunningEngineAreUploaded() throws Exception {
		AnalyticsService.setState(true);
		String id = (String) analyticsId()[0];
		MovinPositioningEngine engine = MovinSDK.createPositioningEngine();
		engine.start();
		Thread scanning = SdkTestSupport.keepScanning(200, () -> SdkTestSupport.scanBeacon(100, 3, -59, -60));
		try {
			// Waits for the first uploaded position, then waits 3 s more; exactly one upload is
			// expected over that whole time.
			assertTrue(SdkTestSupport.await(8000, () -> !cloud.getAsset(id).positions.isEmpty()));
			Thread.sleep(3000);
		} finally {
			engine.stop();
			scanning.interrupt();
		}
		assertEquals(1, cloud.getAsset(id).positions.size());
		assertEquals(5.0004, cloud.getAsset(id).positions.get(0).position.lng, 0.00002);
	}

	/**
	 * Returns {id, exception} from the asynchronous callback, and fails the test if no callback
	 * arrives within 15 s.
	 */
	private static Object[] analyticsId() throws InterruptedException {
		Object[] result = new Object[2];
		CountDownLatch done = new CountDownLatch(1);
		AnalyticsService.getInstance().getAnalyticsId((analyticsID, exception) -> {
			result[0] = analyticsID;
			result[1] = exception;
			done.countDown();
		});
		assertTrue(done.await(15, TimeUnit.SECONDS));
		return result;
	}
}
