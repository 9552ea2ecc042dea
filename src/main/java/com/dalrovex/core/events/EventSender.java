package com.dalrovex.core.events;

/**
 * The origin of an event, for example a sensor or a wrapped beacon.
 */
public interface EventSender {
	/**
	 * @return the object that sent the event
	 */
	public Object getSender();
}
