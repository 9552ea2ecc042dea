package com.dalrovex.trigger;

/**
 * The trigger and cooldown settings of a MovinTriggerEngine.
 */
public enum MovinTriggerPreset {
	TURN_BY_TURN,
	IN_RANGE,
	DEMO
}
