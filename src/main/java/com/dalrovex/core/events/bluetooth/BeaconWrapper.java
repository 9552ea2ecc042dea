package com.dalrovex.core.events.bluetooth;

import com.dalrovex.core.data.beacon.Beacon;
import com.dalrovex.core.events.EventSender;

/**
 * Sends the events of one beacon. A new wrapper is made for every event, so equality follows the
 * wrapped beacon.
 */
public class BeaconWrapper implements EventSender {
	private final Beacon beacon;

	public BeaconWrapper(Beacon beacon) {
		this.beacon = beacon;
	}

	@Override
	public Object getSender() {
		return beacon;
	}

	@Override
	public int hashCode() {
		return beacon.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		return beacon.equals(((BeaconWrapper) obj).beacon);
	}
}
