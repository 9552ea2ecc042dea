package com.dalrovex.core.events;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * Used as an interface that provides events to listeners.
 * Typical startup scenario would be:
 *
 * - Call start() with your listener, this method call would start the provider
 * if it is not already running and return true
 * - Calls from other listeners will result in the listener being added to list of listeners
 * and would return false
 * - When onEvent() is called on the EventListener, call functions in the
 * supplied list of events
 *
 * Shutdown:
 *
 * - Call stop() with your listener, if it is the last listener the provider will
 * be stopped and true is returned.
 * - The provider is now ready to be restarted and works exactly as the startup procedure above.
 */
public abstract class EventProvider {

    private static final Logger logger = LoggerFactory.getLogger(EventProvider.class);

    protected List<EventListener> eventListeners;
    protected boolean started;

    public EventProvider() {
        this.eventListeners = new ArrayList<EventListener>();
        this.started = false;
    }

    /**
     * Add this listener to the list of listeners. If the provider is not started yet this method
     * also marks it as started.
     *
     * @param listener the new listener to add
     * @return true if the provider was started, false if it was already running
     */
    public synchronized boolean start(EventListener listener) {
        // Listeners are matched by identity, so an equal but distinct listener is added again.
        boolean isAdded = false;
        for (int i = 0; i < eventListeners.size(); i++) {
            if (eventListeners.get(i) == listener) {
                isAdded = true;
                logger.info("Did not add an listener for it is already added: {}", listener.getClass().getSimpleName());
                break;
            }
        }
        // Add listener if not already added
        if (!isAdded) {
            eventListeners.add(listener);
        }

        // Start when not yet started
        boolean justStarted = false;
        if (!started) {
            started = true;
            justStarted = true;
        }
        return justStarted;
    }

    /**
     * Remove the listener from the list of listeners. If no listeners remain, the provider
     * is stopped.
     *
     * @param listener the listener to remove
     * @return true if the provider was stopped, false otherwise
     */
    public synchronized boolean stop(EventListener listener) {
        // Walks backwards so removing by index skips no entries; every copy of the listener is
        // removed.
        for (int i = eventListeners.size()-1; i >= 0; i--) {
            if (eventListeners.get(i) == listener) {
                eventListeners.remove(i);
            }
        }
        // Also stops a started provider that has no listeners, even when the listener passed in
        // was never added.
        if (started && eventListeners.size() <= 0) {
            started = false;
            return true;
        }
        return false;
    }

    /**
     * @return true if event provider is started
     */
    public boolean started() {
        return started;
    }

    public abstract boolean supportsSensorType(EventType sensorType);

    /**
     * Helper function to loop over included listeners and call them.
     * @param event the events passed to every listener
     */
    public synchronized void callEventListeners(List<Event> event) {
        // onEvent must not call start or stop on this provider, because changing the list during
        // this for-each throws ConcurrentModificationException.
        for(EventListener listener : eventListeners) {
            listener.onEvent(event);
        }
    }
}
