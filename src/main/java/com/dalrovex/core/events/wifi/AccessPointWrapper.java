package com.dalrovex.core.events.wifi;

import com.dalrovex.core.data.measurement.AccessPoint;
import com.dalrovex.core.events.EventSender;

/**
 * Sends the events of one access point. A new wrapper is made for every event, so equality
 * follows the wrapped access point.
 */
public class AccessPointWrapper implements EventSender {
	private final AccessPoint accessPoint;

	public AccessPointWrapper(AccessPoint accessPoint) {
		this.accessPoint = accessPoint;
	}

	@Override
	public Object getSender() {
		return accessPoint;
	}

	@Override
	public int hashCode() {
		return accessPoint.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		return accessPoint.equals(((AccessPointWrapper) obj).accessPoint);
	}
}
