package com.dalrovex.trigger;

import java.util.UUID;

/**
 * Listener for the beacons a MovinTriggerEngine fires.
 */
public interface MovinTriggerListener {
	public void beaconTriggered(UUID uuid, int major, int minor);
}
