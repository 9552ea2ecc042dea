package com.dalrovex.core.events.step;

import com.dalrovex.core.events.Event;
import com.dalrovex.core.events.EventListener;
import com.dalrovex.core.events.EventProvider;
import com.dalrovex.core.events.EventSender;
import com.dalrovex.core.events.EventType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * Simple step detection algorithm
 */
public class StepDetector extends EventProvider implements EventListener, EventSender { 
	private static final Logger logger = LoggerFactory.getLogger(StepDetector.class);
	
	// Private variables
	private float mThreshold = 11.0f;				// Step threshold
	/**
	 * Compared against event.time, so it uses the same units.
	 */
	private long mWaitTime = 500;					// Min time between two detections
	private float mStepSize = 80.0f;				// Step size sent with each step event
	/**
	 * Starts at 0, so events with a time up to mWaitTime are skipped as well.
	 */
	private long mLastStepTime = 0;
	private EventProvider accelerometer = null;
	
	/**
	 * Step detection object that sends step events to its eventListeners. The
	 * given eventProvider must provide acceleration events.
	 * 
	 * @param accelerometer is the accelerometer to listen to
	 */
	public StepDetector(EventProvider accelerometer) throws Exception {
		if(!accelerometer.supportsSensorType(EventType.ACCELEROMETER)) {
			logger.error("The given sensor does not support accelerometer events");
			throw new Exception("Sensor does not support accelerometer events");
		}
		logger.info("created step detector");
		this.accelerometer = accelerometer;
	}

	/**
	 * Called at every sensor event, calculates steps from this data
	 */
	@Override
	public void onEvent(List<Event> eventList) {
		// Get relevant information from the event
		for(Event event : eventList) {
			if(event.type != EventType.ACCELEROMETER) continue;
			// The wait window is inclusive: after a step at 1000, an event at 1500 is ignored and
			// one at 1501 can count. values needs at least three elements. For example, (3, 4, 12)
			// has magnitude 13, which is above the threshold of 11.
			if(event.time <= mLastStepTime + mWaitTime) continue;
			// Calculate the magnitude of the acceleration
			float magnitude = (float) Math.sqrt(
					event.values[0] * event.values[0] 
							+ event.values[1] * event.values[1] 
									+ event.values[2] * event.values[2]);
			
			// If large enough register a step
			if(magnitude > mThreshold) {
				// Set last step
				mLastStepTime = event.time;
				// Create a new step event
				ArrayList<Event> eventsToCall = new ArrayList<Event>();
				// The step keeps the source event.time. Each detected step is sent in its own
				// call, so one batch may notify listeners several times.
				eventsToCall.add(new Event(EventType.STEP, new float[] {mStepSize}, event.time, this));
				
				// Notify all listeners
				callEventListeners(eventsToCall);
			}
			
		}
	}
	
	@Override
	public boolean start(EventListener eventListener) {
		if(!super.start(eventListener)) return true;
		logger.info("started step detector");
		
		accelerometer.start(this);
		
		return true;
	}
	
	@Override
	public boolean stop(EventListener eventListener) {
		if(!super.stop(eventListener)) return true;

		accelerometer.stop(this);
		
		return true;
	}
	
	@Override
	public boolean supportsSensorType(EventType sensorType) {
		if(sensorType == EventType.STEP) return true;
		return false;
	}

	@Override
	public int hashCode() {
		// The constant hash matches equals, which treats all StepDetector instances as equal.
		return 3629;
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
