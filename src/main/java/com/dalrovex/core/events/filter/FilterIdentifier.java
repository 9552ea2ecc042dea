package com.dalrovex.core.events.filter;

import com.dalrovex.core.events.EventProvider;
import com.dalrovex.core.events.EventSender;

/**
 * Identifies the filters of one sender within one FilteredEventProvider. getSender hands on the
 * wrapped sender's object, so listeners of filtered events still reach, for example, the Beacon.
 */
public class FilterIdentifier implements EventSender {
	private final EventProvider provider;
	private final EventSender sender;

	public FilterIdentifier(EventProvider provider, EventSender sender) {
		this.provider = provider;
		this.sender = sender;
	}

	@Override
	public Object getSender() {
		return sender.getSender();
	}

	@Override
	public int hashCode() {
		return 31 * provider.hashCode() + sender.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		FilterIdentifier other = (FilterIdentifier) obj;
		return provider.equals(other.provider) && sender.equals(other.sender);
	}
}
