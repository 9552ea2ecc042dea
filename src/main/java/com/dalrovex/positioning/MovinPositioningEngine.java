/*
 * Assembles the positioning pipeline and relays its results: an RFPositioner, a MovementCalculator
 * when one can be created, and a PositionSmoother fed by both. The engine listens to the
 * RFPositioner for lost-connection and unknown-location events and to the smoother for smoothed
 * positions, and forwards each one to the registered MovinPositioningListeners. start and stop
 * only toggle the smoother, which in turn starts and stops the positioner and the calculator.
 */
package com.dalrovex.positioning;

import com.dalrovex.core.data.measurement.FloorPosition;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.ArrayList;
import java.util.List;

public class MovinPositioningEngine implements RFPositionerListener, PositionSmoother.PositionListener {
    private static final Logger logger = LoggerFactory.getLogger(MovinPositioningEngine.class);

    protected List<MovinPositioningListener> positioningListeners;
    protected RFPositioner rfPositioner;
    private MovementCalculator movementCalculator;
    private PositionSmoother smoother;
    private boolean started = false;

    public MovinPositioningEngine() throws Exception {
        this.positioningListeners = new ArrayList<MovinPositioningListener>();

        this.rfPositioner = new RFPositioner();
        try {
            // If construction fails, the field stays null; the smoother then treats heading and
            // velocity as 0, and getHeading returns 0.
            movementCalculator = new MovementCalculator();
        } catch(Exception ex) {
            logger.info("Could not create movement calculator, probably because the device does not support it.");
        }
        this.rfPositioner.addEventListener(this);
        this.smoother = new PositionSmoother(rfPositioner, movementCalculator);
        this.smoother.addEventListener(this);
        this.rfPositioner.setPositionSmoother(this.smoother);
    }

    public void addPositioningListener(MovinPositioningListener listener) {
        this.positioningListeners.add(listener);
    }

    public void removePositioningListener(MovinPositioningListener listener) {
        this.positioningListeners.remove(listener);
    }

    private void callUpdatePositionEventListeners(FloorPosition position) {
        for(MovinPositioningListener listener : positioningListeners) {
            listener.updatedPosition(position);
        }
    }

    private void callUnknownLocationEventListeners() {
        for(MovinPositioningListener listener : positioningListeners) {
            listener.unknownLocation();
        }
    }
    private void callLostConnectionEventListeners() {
        for(MovinPositioningListener listener : positioningListeners) {
            listener.lostConnection();
        }
    }

    public void start() {
        // The started flag makes repeated start or stop calls no-ops, so the smoother is started
        // at most once per start.
        if(started) {
            return;
        }

        started = true;
        this.smoother.start();
    }

    public void stop() {
        if(!started) {
            return;
        }
        started = false;
        this.smoother.stop();
    }

    public float getHeading() {
        if(movementCalculator == null) {
            return 0;
        }
        return movementCalculator.getHeading();
    }

    /**
     * Raw RF positions are not forwarded; listeners receive only the smoothed positions delivered
     * through position().
     */
    @Override
    public void onPosition(FloorPosition position) {

    }

    @Override
    public void lostConnection() {
        callLostConnectionEventListeners();
    }

    @Override
    public void unknownLocation() {
        callUnknownLocationEventListeners();
    }

    /**
     * Called by the smoother from its timer task, about 30 times a second once an RF measurement
     * has arrived.
     */
    @Override
    public void position(FloorPosition position) {
        callUpdatePositionEventListeners(position);
    }
}
