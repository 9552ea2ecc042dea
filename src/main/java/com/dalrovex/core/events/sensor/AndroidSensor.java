/*
 * Bridges Android's SensorManager to the event system. start registers this object with the
 * manager for the default accelerometer, magnetic field and rotation vector sensors at game rate,
 * and stop unregisters it from all of them. Each SensorEvent callback is copied into an Event with
 * the mapped type and the TimingProvider time, then sent as a one-element list. supportsSensorType
 * queries the device on every call.
 */
package com.dalrovex.core.events.sensor;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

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

/**
 * Android implementation of the eventProvider class. 
 *
 */
public class AndroidSensor extends EventProvider implements SensorEventListener, EventSender {
	private static final Logger logger = LoggerFactory.getLogger(AndroidSensor.class);
	private SensorManager mSensorManager = null;
	
	/**
	 * Creates an object that talks to the different
	 * android sensors.
	 * @param context is the activities context, used to get the sensor manager 
	 */
	public AndroidSensor(Context context) throws Exception {
		// The manager is fetched once here and used by start, stop and supportsSensorType.
		mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		
    }
        
	@Override
	public boolean start(EventListener eventListener) {
		// Sensors are registered only when the base start returns true; otherwise this still
		// returns true without registering anything.
		if(!super.start(eventListener)) return true;
		
		Sensor accelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		Sensor compass = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
		Sensor rotVec = mSensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
		
		// Each sensor is handled on its own. A missing sensor or a failed registration only logs a
		// warning, and start still returns true, so a caller cannot tell from the result whether
		// any data will arrive.
		if(accelerometer == null) {
			logger.warn("Accelerometer not supported");
		}
		else if(!mSensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_GAME)) {
			logger.warn("Could not register the listener for sensor accelerometer");
		}
		
		if(compass == null) {
			logger.warn("Magnetic field sensor not supported");
		} else if(!mSensorManager.registerListener(this, compass, SensorManager.SENSOR_DELAY_GAME)) {
			logger.warn("Could not register the listener for sensor magnetic field");
		}
		
		if(rotVec == null) {
			logger.warn("Rotation vector sensor not supported");
		} else if(!mSensorManager.registerListener(this, rotVec, SensorManager.SENSOR_DELAY_GAME)) {
			logger.warn("Could not register the listener for sensor rotation vector");
		}
		
		logger.info("Started android sensor");
		return true;
	}
	
	@Override
	public boolean stop(EventListener eventListener) {
		if(!super.stop(eventListener)) return true;
		
		// Calling unregisterListener with no sensor argument removes all three registrations at
		// once.
		mSensorManager.unregisterListener(this);
		
		return true;
	}

	@Override
	public boolean supportsSensorType(EventType sensorType) {
		// Check what sensors are available
		Sensor accelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		// The lookup runs on every call, so the answer reflects the device rather than what start
		// registered. Types other than the three mapped ones return false.
		Sensor compass = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
		Sensor rotVec = mSensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
		
		if(sensorType == EventType.ACCELEROMETER && accelerometer != null) {
			return true;
		}
		if(sensorType == EventType.MAGNETIC_FIELD && compass != null) {
			return true;
		}
		if(sensorType == EventType.ROTATION_VECTOR && rotVec != null) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * Convert from EventType to Android sensor event id
	 * @param et the event type
	 * @return the Android sensor type, or -1 if there is none
	 */
	private int toAndroidEventType(EventType et) {
		switch(et) {
		case ACCELEROMETER: return Sensor.TYPE_ACCELEROMETER;
		case ROTATION_VECTOR: return Sensor.TYPE_ROTATION_VECTOR;
		case MAGNETIC_FIELD: return Sensor.TYPE_MAGNETIC_FIELD;
		}
		// Any EventType not matched above maps to -1.
		return -1;
	}
	
	/**
	 * Convert from Android EventType to movin.
	 * @param type the Android sensor type
	 * @return the event type, or null if there is none
	 */
	private EventType toEventType(int type) {
		switch(type) {
		case Sensor.TYPE_ACCELEROMETER :
			return EventType.ACCELEROMETER;
		case Sensor.TYPE_MAGNETIC_FIELD:
			return EventType.MAGNETIC_FIELD;
		case Sensor.TYPE_ROTATION_VECTOR:
			return EventType.ROTATION_VECTOR;
		}
		// An unmapped Android sensor type gives null, and onSensorChanged passes that null on as
		// the Event type.
		return null;
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		// Do nothing
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		// Create a movin event
		long time = TimingProvider.getInstance().getTime();
		// The values are copied into a new array, so the Event does not share the event.values
		// array.
		float[] values = new float[event.values.length];
		for(int i = 0; i < event.values.length; ++i) {
			values[i] = event.values[i];
		}
		// The timestamp comes from TimingProvider rather than from the SensorEvent.
		Event evt = new Event(toEventType(event.sensor.getType()), values, time, this);
		List<Event> events = new ArrayList<Event>();
		events.add(evt);
		callEventListeners(events);
	}

	@Override
	public int hashCode() {
		// A constant hash with class-only equals makes all AndroidSensor instances equal.
		return 1265;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		return true;
	}

	@Override
	public Object getSender() {
		return this;
	}
}
