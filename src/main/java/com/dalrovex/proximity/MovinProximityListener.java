package com.dalrovex.proximity;

import java.util.List;

/**
 * Listener for the proximity updates of a MovinProximityEngine.
 */
public interface MovinProximityListener {
    /**
     * @param events the proximity of each beacon in this update
     */
    public void onProximityUpdate(List<MovinProximityEvent> events);
}
