package com.dalrovex.proximity;

/**
 * How near a beacon is: IMMEDIATE under 1 meter, NEAR under 4, FAR beyond, UNKNOWN when it is no
 * longer measured.
 */
public enum MovinProximity {
    IMMEDIATE,
    NEAR,
    FAR,
    UNKNOWN
}
