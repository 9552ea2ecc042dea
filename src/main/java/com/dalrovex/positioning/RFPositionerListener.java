package com.dalrovex.positioning;

import com.dalrovex.core.data.measurement.FloorPosition;

/**
 * Listener for events from the RFPositioner.
 */
public interface RFPositionerListener
{
	/**
	 * Notifies the user of a new position.
	 * @param fp The new position.
	 */
    public void onPosition (FloorPosition fp);

    /**
     * Notifies the user that connection to the server was lost.
     */
    public void lostConnection ();
    
    /**
     * Notifies the user that no position could be determined.
     */
    public void unknownLocation ();
}
