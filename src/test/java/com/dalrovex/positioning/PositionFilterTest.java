/*
 * Checks the order of use of PositionFilter. getEstimate throws until a first correct seeds the
 * [longitude, latitude] estimate. predict then shifts it by metres, with index 1 northward, and
 * correct pulls it to a new measurement.
 */
package com.dalrovex.positioning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

public class PositionFilterTest {

	@Test
	public void seedsPredictsInMetresAndCorrects() {
		PositionFilter filter = new PositionFilter();
		try {
			filter.getEstimate();
			fail("an estimate before the first measurement");
		} catch (RuntimeException expected) {
		}

		filter.correct(new double[] { 5.0, 52.0 });
		assertEquals(52.0, filter.getEstimate()[1], 0);

		// 100 m north is 100 / 6378137 radians of latitude; the longitude stays.
		filter.predict(new double[] { 0, 100 });
		assertEquals(5.0, filter.getEstimate()[0], 1e-9);
		assertEquals(52.0 + Math.toDegrees(100.0 / 6378137), filter.getEstimate()[1], 1e-9);

		// Within 1e-6, the estimate must land on this measurement, not between it and the
		// predicted 52.000898.
		filter.correct(new double[] { 5.001, 52.001 });
		assertEquals(5.001, filter.getEstimate()[0], 1e-6);
		assertEquals(52.001, filter.getEstimate()[1], 1e-6);
	}
}
