/*
 * Turns orientation events into heading events that carry only the first orientation value. The
 * constructor rejects an upstream provider that lacks ORIENTATION support. start and stop pass
 * this object to the upstream provider as its listener, so heading listeners drive the upstream
 * lifecycle. Each batch of incoming events becomes one batch of HEADING events, all stamped with
 * the TimingProvider time and sent through callEventListeners.
 */
package com.dalrovex.core.events.heading;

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

public class HeadingCalculator extends EventProvider implements EventListener, EventSender {
	private static final Logger logger = LoggerFactory.getLogger(HeadingCalculator.class);
	private EventProvider orientationCalculator = null;
	
	/**
	 * Heading sensor object. The dataProvider must support orientation
	 * events when creating it.
	 * @param orientationCalculator provider of orientation events
	 * @throws Exception if the provider does not support orientation events
	 */
	public HeadingCalculator(EventProvider orientationCalculator) throws Exception {
		if(!orientationCalculator.supportsSensorType(EventType.ORIENTATION)) {
			logger.error("The given sensor does not support orientation events");
			throw new Exception("Sensor does not support orientation events");
		}
		
		this.orientationCalculator = orientationCalculator;
	}
	
	@Override
	public boolean start(EventListener eventListener) {
		// The upstream provider is started only when the base start returns true; otherwise this
		// still returns true without touching it.
		if(!super.start(eventListener)) return true;
		
		orientationCalculator.start(this);

		return true;
	}
	
	@Override
	public boolean stop(EventListener eventListener) {
		if(!super.stop(eventListener)) return true;
		
		orientationCalculator.stop(this);
		
		return true;
	}
	
	@Override
	public boolean supportsSensorType(EventType sensorType) {
		if(sensorType == EventType.HEADING) return true;
		return false;
	}

	@Override
	public int hashCode() {
		// A constant hash combined with class-only equals makes every HeadingCalculator equal to
		// every other one.
		return 99884747;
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
	public void onEvent(List<Event> eventList) {
		ArrayList<Event> eventsToCall = new ArrayList<Event>();
		// Events are converted without checking their type, reading values[0], so an event with an
		// empty values array throws ArrayIndexOutOfBoundsException. Each timestamp is the
		// TimingProvider time when the event is received, not the source event's time.
		for(Event event : eventList) {
			// The heading is the first orientation value (yaw)
			eventsToCall.add(new Event(EventType.HEADING, new float[] {event.values[0]}, TimingProvider.getInstance().getTime(), this));
		}
		
		callEventListeners(eventsToCall);
	}

	@Override
	public Object getSender() {
		return this;
	}
}
