/*
 * Turns step and heading events into movement data. Each STEP event's first value goes to the
 * MovementListeners as a step distance, paired with the heading from the latest HEADING event, and
 * is also recorded with its time. getVelocity reads that shared step history and divides the
 * distance within the last 3000 ms of TimingProvider time by three seconds. start registers this
 * object with both providers so that events arrive, and stop unregisters it.
 */
package com.dalrovex.positioning;

import com.dalrovex.core.events.Event;
import com.dalrovex.core.events.EventListener;
import com.dalrovex.core.events.EventProvider;
import com.dalrovex.core.events.EventProviderFactory;
import com.dalrovex.core.events.EventType;
import com.dalrovex.core.utils.TimingProvider;
import com.dalrovex.core.utils.Tuple;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.ArrayList;
import java.util.List;

public class MovementCalculator implements EventListener {
    private static final Logger logger = LoggerFactory.getLogger(MovementCalculator.class);

    private EventProvider stepProvider;
    /**
     * Step history as (event time, distance) pairs, newest first; onEvent caps it at 10 entries
     * and getVelocity prunes entries older than DURATION_TO_CHECK.
     */
    private List<Tuple<Long, Float>> steps = new ArrayList<Tuple<Long, Float>>(12);
    private static final int DURATION_TO_CHECK = 3000;
    private EventProvider headingProvider;
    private float currentHeading = 0;

    private List<MovementListener> eventListeners = new ArrayList<MovementListener>();

    /**
     * Throws when either provider cannot be obtained; MovinPositioningEngine catches this and runs
     * without inertial movement.
     */
    public MovementCalculator() throws Exception {
        stepProvider = EventProviderFactory.getEventProvider(EventType.STEP);
        headingProvider = EventProviderFactory.getEventProvider(EventType.HEADING);
    }

    public void start() {
        logger.info("started movement calculator");
        stepProvider.start(this);
        headingProvider.start(this);
    }

    public void stop() {
        stepProvider.stop(this);
        headingProvider.stop(this);
    }

    public void addMovementListener(MovementListener listener) {
        this.eventListeners.add(listener);
    }

    public void removeMovementListener(MovementListener listener) {
        this.eventListeners.remove(listener);
    }

    private void callMovementListeners(float distance, float heading) {
        for(MovementListener listener : eventListeners) {
            listener.onStep(distance, heading);
        }
    }

    @Override
    public void onEvent(List<Event> events) {
        for(Event event : events) {
            if (event.type == EventType.STEP) {
                // Listeners are told before the step is stored, using the last heading received,
                // which is 0 before any HEADING event.
                callMovementListeners(event.values[0], currentHeading);
                steps.add(0, new Tuple<Long, Float>(event.time, event.values[0]));
                // Inserting at index 0 and removing the last index drops the oldest step, so at
                // most 10 are kept.
                if(steps.size() > 10) {
                    steps.remove(steps.size()-1);
                }
            } else if(event.type == EventType.HEADING) {
                currentHeading = event.values[0];
            }
        }
    }

    public float getHeading() {
        return currentHeading;
    }

    public float getVelocity() {
        long currentTime = TimingProvider.getInstance().getTime();
        if(steps.size() == 0) {
            return 0;
        }
        int i;
        float distanceMoved = 0;
        // Because entries are newest first, the loop stops at the first step older than the
        // window, and i then marks where the stale tail begins.
        for(i = 0; i < steps.size(); i++) {
            long stepTime = steps.get(i).x;
            if(currentTime - stepTime > DURATION_TO_CHECK) {
                break;
            }
            distanceMoved += steps.get(i).y;
        }

        // Drop the steps that are older than the checked duration
        for(int j = steps.size() - 1; j >= i; j--) {
            steps.remove(j);
        }

        // Divides by 3.0 seconds, so three steps of 0.7 inside the window give 2.1 / 3 = 0.7 per
        // second.
        return distanceMoved / (DURATION_TO_CHECK / 1000.0f);
    }
}
