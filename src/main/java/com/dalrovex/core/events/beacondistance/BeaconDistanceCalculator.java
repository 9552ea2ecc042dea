package com.dalrovex.core.events.beacondistance;

import com.dalrovex.core.data.beacon.Beacon;
import com.dalrovex.core.events.Event;
import com.dalrovex.core.events.EventListener;
import com.dalrovex.core.events.EventProvider;
import com.dalrovex.core.events.EventType;
import com.dalrovex.core.events.bluetooth.BeaconWrapper;
import com.dalrovex.core.utils.Utils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * A class that shall be used to create the BEACON_DISTANCE event type.
 * It requires a bluetooth sensor as input that does supply bluetooth events.
 * This event provider listens on those events and calculates a value of distance to these.
 */
public class BeaconDistanceCalculator extends EventProvider implements EventListener {
	private static final Logger logger = LoggerFactory.getLogger(BeaconDistanceCalculator.class); 
	private EventProvider beaconScanner;
	
	/**
	 * Called as the constructor with a bluetooth EventProvider that will be used as input.
	 * @param beaconScanner The provider of the bluetooth events.
	 * @throws Exception Throws an exception when the given beaconScanner does not support bluetooth events.
	 */
	public BeaconDistanceCalculator(EventProvider beaconScanner) throws Exception {
		if (!beaconScanner.supportsSensorType(EventType.BLUETOOTH)) {
			logger.error("The given sensor does not support bluetooth events");
			throw new Exception("Sensor does not support bluetooth events");
		}
		this.beaconScanner = beaconScanner;
	}
	@Override
	public boolean start(EventListener listener) {
		// super.start returns false when this provider is already running. True is still returned
		// and the scanner is not started a second time.
		if (!super.start(listener)) {
			return true;
		}  // already started, we should do nothing
		
		// start the bluetooth listener with this object as its listener
		beaconScanner.start(this);
		return true;
	}

	@Override
	public boolean stop(EventListener listener) {
		if (!super.stop(listener)) {
			return true;
		}
		
		// stop the bluetooth listener
		beaconScanner.stop(this);
		return true;
	}

	@Override
	public boolean supportsSensorType(EventType type) {
		if (type == EventType.BEACON_DISTANCE) return true;
		else return false;
	}

	@Override
	public void onEvent(List<Event> events) {
		List<Event> eventsToCall = new ArrayList<Event>();
		for(Event event : events){
			// A non-Beacon sender is skipped rather than failing the batch, so the other events
			// are still converted.
			if (!(event.sender.getSender() instanceof Beacon)) {
				logger.warn("Event received where the sender is not of type Beacon");
				continue;
			}
			Beacon senderBeacon = (Beacon) event.sender.getSender();
			// values[0] is the rssi placed there by the scanner. The scan time is kept, so
			// distance events carry the time of the reading.
			Event distanceEvent = new Event(EventType.BEACON_DISTANCE, new float[] { 
				Utils.calculateDistance(senderBeacon.getTxPower(), event.values[0]) 
			}, event.time, new BeaconWrapper(senderBeacon));
			eventsToCall.add(distanceEvent);
		}
		// An empty batch, or one with only skipped events, does not call the listeners.
		if (eventsToCall.size() > 0) {
			this.callEventListeners(eventsToCall);
		}
	}
	
}
