package com.dalrovex.trigger;

import com.dalrovex.proximity.MovinProximityEvent;

import java.util.List;

/**
 * Chooses which proximity events a MovinTriggerEngine considers.
 */
public interface BeaconFilter {
	/**
	 * @param events the events of one proximity update
	 * @return the events to consider
	 */
	public List<MovinProximityEvent> applyFilter(List<MovinProximityEvent> events);
}
