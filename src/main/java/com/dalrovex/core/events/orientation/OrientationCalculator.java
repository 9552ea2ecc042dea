package com.dalrovex.core.events.orientation;

import com.dalrovex.core.events.Event;
import com.dalrovex.core.events.EventListener;
import com.dalrovex.core.events.EventProvider;
import com.dalrovex.core.events.EventSender;
import com.dalrovex.core.events.EventType;
import com.dalrovex.core.utils.TimingProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.ArrayList;
import java.util.List;

public class OrientationCalculator extends EventProvider implements EventListener, EventSender {
	private static final Logger logger = LoggerFactory.getLogger(OrientationCalculator.class);
	private EventProvider sensor = null;

	/**
	 * Orientation sensor object. It uses the given sensor to provide orientation
	 * when started by the start method.
	 * @param rotationVectorProvider provider of rotation vector events
	 * @throws Exception if the provider does not support rotation vector events
	 */
	public OrientationCalculator(EventProvider rotationVectorProvider) throws Exception {
		// Check that sensor provides the needed rotation vector events
		if(!rotationVectorProvider.supportsSensorType(EventType.ROTATION_VECTOR)) {
			logger.error("The given sensor does not support Rotation Vector events");
			throw new Exception("Sensor does not support Rotation Vector events");
		}
		
		sensor = rotationVectorProvider;
	}
	
	@Override
	public boolean start(EventListener eventListener) {
		// The rotation vector provider is started only when the base start returns true; true is
		// returned either way.
		if(!super.start(eventListener)) return true;
		
		// Start the rotation vector provider
		sensor.start(this);

		return true;
	}
	
	@Override
	public boolean stop(EventListener eventListener) {
		if(!super.stop(eventListener)) return true;

		sensor.stop(this);
		return true;
	}

	@Override
	public boolean supportsSensorType(EventType sensorType) {
		if(sensorType == EventType.ORIENTATION) return true;
		return false;
	}
	
	@Override
	public void onEvent(List<Event> eventList) {
		ArrayList<Event> eventsToCall = new ArrayList<Event>();
		for(Event event : eventList) {
			// Other event types are dropped. An empty or fully filtered batch still reaches
			// listeners as an empty list.
			if(event.type != EventType.ROTATION_VECTOR) continue;
			float[] R = getRotationMatrixFromVector(event.values);
			float[] orientation = getOrientation(R);

			// Stamped with the current TimingProvider time rather than event.time.
			eventsToCall.add(new Event(EventType.ORIENTATION, orientation, TimingProvider.getInstance().getTime(), this));  
		}
		callEventListeners(eventsToCall);
	}	
	
	/**
	 * Calculate the rotation matrix from a rotation vector.
	 * @param rotationVector the rotation vector
	 * @return the 4x4 rotation matrix
	 */
	public float[] getRotationMatrixFromVector(float[] rotationVector) {

	    float q0;
	    float q1 = rotationVector[0];
	    float q2 = rotationVector[1];
	    float q3 = rotationVector[2];

	    // Input is (x, y, z) with an optional scalar w last; at least three values are required.
	    if (rotationVector.length == 4) {
	        q0 = rotationVector[3];
	    } else {
	        // Without w, it is recovered from the unit-norm rule: (0, 0, 0.6) gives w = sqrt(1 -
	        // 0.36) = 0.8. Rounding can push 1 - |v|^2 below zero, so it is clamped to 0 before
	        // the root.
	        q0 = 1 - q1*q1 - q2*q2 - q3*q3;
	        q0 = (q0 > 0) ? (float) Math.sqrt(q0) : 0;
	    }

	    float sq_q1 = 2 * q1 * q1;
	    float sq_q2 = 2 * q2 * q2;
	    float sq_q3 = 2 * q3 * q3;
	    float q1_q2 = 2 * q1 * q2;
	    float q3_q0 = 2 * q3 * q0;
	    float q1_q3 = 2 * q1 * q3;
	    float q2_q0 = 2 * q2 * q0;
	    float q2_q3 = 2 * q2 * q3;
	    float q1_q0 = 2 * q1 * q0;

	    // Row-major 4x4 whose last row and column are those of the identity; getOrientation relies
	    // on this 16-element layout.
	    float[] R = new float[16];
	    R[0] = 1 - sq_q2 - sq_q3;
	    R[1] = q1_q2 - q3_q0;
	    R[2] = q1_q3 + q2_q0;
	    R[3] = 0.0f;

	    R[4] = q1_q2 + q3_q0;
	    R[5] = 1 - sq_q1 - sq_q3;
	    R[6] = q2_q3 - q1_q0;
	    R[7] = 0.0f;

	    R[8] = q1_q3 - q2_q0;
	    R[9] = q2_q3 + q1_q0;
	    R[10] = 1 - sq_q1 - sq_q2;
	    R[11] = 0.0f;

	    R[12] = R[13] = R[14] = 0.0f;
	    R[15] = 1.0f;

	    return R;
	} 
	
	/**
	 * Get the orientation from the rotation matrix.
	 * Only the 4x4 matrix layout is supported.
	 * @param R The rotation matrix.
	 * @return The orientation in yaw, pitch and roll.
	 */
	public float[] getOrientation(float[] R) {
	    /* 
	     * 4x4 (length=16) case:
	     *   /  R[ 0]   R[ 1]   R[ 2]   0  \
	     *   |  R[ 4]   R[ 5]   R[ 6]   0  |
	     *   |  R[ 8]   R[ 9]   R[10]   0  |
	     *   \  0        0        0      1  /
	     */    
	    float[] values = new float[3];
	    
        // yaw

        values[0] = (float) Math.atan2(R[1], R[5]);

	    // pitch
	    values[1] = (float) Math.asin(-R[9]);
	    // roll
	    values[2] = (float) Math.atan2(-R[8], R[10]);
	    // Angles are in radians: yaw and roll in [-pi, pi], pitch in [-pi/2, pi/2]. For (0, 0,
	    // 0.6, 0.8), R[1] = -0.96 and R[5] = 0.28, so yaw = atan2(-0.96, 0.28), about -1.287. If
	    // rounding puts |R[9]| above 1, asin returns NaN.
	    return values;
	}

	@Override
	public int hashCode() {
		// The constant hash matches equals, under which all instances are equal.
		return 8477;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		// All instances of this class are considered equal
		return true;
	}


	@Override
	public Object getSender() {
		return this;
	}
}
