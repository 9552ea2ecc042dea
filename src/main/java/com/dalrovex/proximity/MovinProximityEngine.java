/*
 * Turns filtered beacon distance events into a proximity state per beacon and passes each batch to
 * every registered listener. Each onEvent call looks up the beacon's state from the previous batch
 * in previousEvents, classifies the new distance with hysteresis in getProximity, and then
 * replaces that map with the new batch. A beacon that had a known state but is missing from a
 * batch gets one synthetic distance of -1, so listeners see it turn UNKNOWN once before it is
 * forgotten. stop clears the stored states.
 */
package com.dalrovex.proximity;

import com.dalrovex.core.data.beacon.Beacon;
import com.dalrovex.core.events.Event;
import com.dalrovex.core.events.EventListener;
import com.dalrovex.core.events.EventProvider;
import com.dalrovex.core.events.EventProviderFactory;
import com.dalrovex.core.events.EventType;
import com.dalrovex.core.events.bluetooth.BeaconWrapper;
import com.dalrovex.core.utils.TimingProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Processes how near the user is to known beacons, based on
 * filtered beacon distance measurements.
 */

public class MovinProximityEngine implements EventListener
{
	private final static Logger logger = LoggerFactory.getLogger(MovinProximityEngine.class); 

    /**
     * Listeners that receive callbacks
     */
    private List<MovinProximityListener> eventListeners;

    /**
     * Entry point to bluetooth data
     */
    private EventProvider filteredDistanceProvider;

    /**
     * Maps each event of the last batch to itself. Lookups with a freshly built event rely on
     * MovinProximityEvent's equals and hashCode to find the earlier event for the same beacon.
     */
    private Map<MovinProximityEvent, MovinProximityEvent> previousEvents = new HashMap<MovinProximityEvent, MovinProximityEvent>();

    /**
     * Distances to switch proximity states
     */
    private static float
            IMMEDIATE = 1,
            IMMEDIATE_OVERLAP = 0.5f,
            NEAR = 4,
            NEAR_OVERLAP = 2;


    public MovinProximityEngine() throws Exception
    {
        eventListeners = new ArrayList<MovinProximityListener>();

        filteredDistanceProvider = EventProviderFactory.getFilteredEventProvider(EventType.BEACON_DISTANCE);
    }


    public void addProximityListener(MovinProximityListener l)
    {
        eventListeners.add(l);
    }

    public void removeProximityListener(MovinProximityListener l)
    {
        eventListeners.remove(l);
    }

    /**
     * Starts receiving data
     */
    public void start()
    {
        filteredDistanceProvider.start(this);
    }

    public void stop()
    {
        // Clearing the map means a later start begins with every beacon at UNKNOWN and produces no
        // out-of-range events for beacons seen before the stop.
        previousEvents = new HashMap<MovinProximityEvent, MovinProximityEvent>();
        filteredDistanceProvider.stop(this);
    }



    @Override
    /**
     * Receive distance measurements to beacons
     */
    public void onEvent(List<Event> measurements)
    {
        // Current time
        long curTime = TimingProvider.getInstance().getTime();

        // Discover if some beacons have gone out of range of our measurements
        Set<Beacon> measuredBeacons = new HashSet<Beacon>();

        for(Event measurement : measurements)
        {
        	if(measurement.sender.getSender() instanceof Beacon)
        		measuredBeacons.add((Beacon) measurement.sender.getSender());
        }

        // A beacon whose last state was UNKNOWN is not re-added, so an absent beacon yields
        // exactly one -1 event and then drops out of the map.
        for(Map.Entry<MovinProximityEvent, MovinProximityEvent> previousEventPair : previousEvents.entrySet())
        {
            MovinProximityEvent previousEvent = previousEventPair.getKey();

            // Add measurements for beacons that have fallen out of range, if we have not already ignored them earlier
            if(previousEvent.proximity != MovinProximity.UNKNOWN && !measuredBeacons.contains(previousEvent.beacon))
            {
                Event outOfRangeEvent = new Event(EventType.BEACON_DISTANCE, new float[]{-1}, curTime, new BeaconWrapper(previousEvent.beacon));
                // The synthetic event is appended to the same list the provider passed in, so the
                // loop below handles it like a real measurement.
                measurements.add(outOfRangeEvent);
            }
        }


        // List to hold the new information
        List<MovinProximityEvent> events = new ArrayList<MovinProximityEvent>();

        // New map of the current events
        Map<MovinProximityEvent, MovinProximityEvent> curEvents = new HashMap<MovinProximityEvent, MovinProximityEvent>();

        for(Event measurement : measurements)
        {
            if(!(measurement.sender.getSender() instanceof Beacon))
            {
                logger.warn("ProximityEngine does not work with anything other than beacon events, event will be ignored");
                continue;
            }

            // values[0] is the filtered distance. The UNKNOWN proximity is replaced two lines
            // below, once the previous state is known.
            MovinProximityEvent curEvent = new MovinProximityEvent(MovinProximity.UNKNOWN, measurement.values[0], (Beacon)measurement.sender.getSender());

            MovinProximity previousProximity = MovinProximity.UNKNOWN;

            if(previousEvents.containsKey(curEvent))
                previousProximity = previousEvents.get(curEvent).proximity;

            curEvent.proximity = getProximity(previousProximity, measurement.values[0]);

            events.add(curEvent);
            curEvents.put(curEvent, curEvent);
        }

        // Only beacons in this batch, synthetic ones included, carry their state into the next
        // call.
        previousEvents = curEvents;

        // Callback
        for(MovinProximityListener l : eventListeners)
            l.onProximityUpdate(events);
    }


    /**
     * Applies hysteresis so small distance changes near a threshold do not flip the state. For
     * example, 1.3 stays IMMEDIATE when the previous state was IMMEDIATE (below 1 + 0.5) but is
     * NEAR otherwise; 5 stays NEAR after NEAR (below 4 + 2), while 6 becomes FAR. A distance of -1
     * is the out-of-range marker.
     */
    private MovinProximity getProximity(MovinProximity previousProximity, float currentDistance)
    {
        if(currentDistance == -1)
            return MovinProximity.UNKNOWN;

        if(currentDistance < IMMEDIATE)
            return MovinProximity.IMMEDIATE;

        if(currentDistance < NEAR)
        {
            if(previousProximity == MovinProximity.IMMEDIATE && currentDistance < IMMEDIATE+IMMEDIATE_OVERLAP)
                return MovinProximity.IMMEDIATE;

            return MovinProximity.NEAR;
        }

        // Distance is at least NEAR here
        if(previousProximity == MovinProximity.NEAR && currentDistance < NEAR+NEAR_OVERLAP)
            return MovinProximity.NEAR;

        return MovinProximity.FAR;
    }

}
