package com.dalrovex.positioning;

/**
 * Listener for the steps of a MovementCalculator.
 */
public interface MovementListener {
    /**
     * @param distance the length of the step
     * @param heading the heading at the time of the step, in radians
     */
    public void onStep(float distance, float heading);
}
