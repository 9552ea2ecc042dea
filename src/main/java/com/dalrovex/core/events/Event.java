package com.dalrovex.core.events;

/**
 * One reading of an EventProvider. The time is on the TimingProvider clock, so events of all
 * providers can be compared.
 */
public class Event {
	public EventType type;
	public float[] values;
	public long time;
	public EventSender sender;

	public Event(EventType type, float[] values, long time, EventSender sender) {
		this.type = type;
		this.values = values;
		this.time = time;
		this.sender = sender;
	}
}
