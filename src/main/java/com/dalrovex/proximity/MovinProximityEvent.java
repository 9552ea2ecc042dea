package com.dalrovex.proximity;

import com.dalrovex.core.data.beacon.Beacon;

/**
 * The proximity of one beacon. Events are equal when their beacons are, so the engine finds a
 * beacon's previous state by its new event.
 */
public class MovinProximityEvent {
    public MovinProximity proximity;
    public float distance;
    public Beacon beacon;

    public MovinProximityEvent(MovinProximity proximity, float distance, Beacon beacon) {
        this.proximity = proximity;
        this.distance = distance;
        this.beacon = beacon;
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
        return beacon.equals(((MovinProximityEvent) obj).beacon);
    }
}
