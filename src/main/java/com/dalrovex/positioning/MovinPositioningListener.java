package com.dalrovex.positioning;

import com.dalrovex.core.data.measurement.FloorPosition;

/**
 * Listener for the positions of a MovinPositioningEngine.
 */
public interface MovinPositioningListener {
    /**
     * Notifies the user of a new, smoothed position.
     * @param position The new position.
     */
    public void updatedPosition(FloorPosition position);

    /**
     * Notifies the user that connection to the server was lost.
     */
    public void lostConnection();

    /**
     * Notifies the user that no position could be determined.
     */
    public void unknownLocation();
}
