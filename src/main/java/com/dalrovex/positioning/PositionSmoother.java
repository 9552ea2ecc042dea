package com.dalrovex.positioning;

import com.dalrovex.core.data.geo.GeoLatLng;
import com.dalrovex.core.data.measurement.FloorPosition;
import com.dalrovex.core.utils.KalmanFilter;
import com.dalrovex.core.utils.TimingProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.TimerTask;

/**
 * A class that creates a smooth stream of position estimates based on the RFPositioner and the inertial movements measured by the MovementCalculator.
 */
public class PositionSmoother implements RFPositionerListener {

    private static Logger logger = LoggerFactory.getLogger(PositionSmoother.class);

    private FloorPosition currentPosition;
    private FloorPosition lastMeasurementPosition;
    private double updatesPerSecond = 30;
    /**
     * (int)(1000 / 30) = 33 ms, so the timer actually ticks at about 30.3 Hz. The per-tick
     * divisions still use 30.
     */
    private int interval = (int) (1000.0 / updatesPerSecond);
    private TimerTask filterTask;
    private RFPositioner positioner;
    private MovementCalculator inertialMovement;

    private KalmanFilter lngMovementFilterHeading;
    private KalmanFilter latMovementFilterHeading;
    private KalmanFilter movementFilterVelocity;
    private List<PositionListener> listeners = new ArrayList<>();
    private boolean started = false;

    /**
     * The heading filters track the components of a unit direction vector, so these noises have no
     * unit.
     */
    private double predictNoiseHeading = 0.40;
    private double correctNoiseHeading = 0.10;

    /**
     * These are per-tick noises in meters: 2/30 ≈ 0.067 and 8/30 ≈ 0.267. They are converted to
     * degrees when the velocity filter is created.
     */
    private double predictNoiseVelocity = 2.00 / updatesPerSecond;
    private double correctNoiseVelocity = 8.00 / updatesPerSecond;

    public PositionSmoother(RFPositioner positioner, MovementCalculator inertialMovement) {
        this.positioner = positioner;
        this.inertialMovement = inertialMovement;
        this.positioner.addEventListener(this);
    }

    /**
     * Start the PositionSmoother. From then on the current position is filtered periodically.
     */
    public void start() {
        // All filter state is reset, so a restart begins again from the next RF measurement.
        if(started)
            return;

        started = true;
        lngMovementFilterHeading = null;
        latMovementFilterHeading = null;
        movementFilterVelocity = null;
        currentPosition = null;
        lastMeasurementPosition = null;

        positioner.start();
        if(inertialMovement != null) {
            inertialMovement.start();
        }

        filterTask = new TimerTask() {
            @Override
            public void run() {
                applyFilter();
            }
        };

        // applyFilter first runs after one interval and then every interval.
        TimingProvider.getInstance().setInterval(interval, interval, filterTask);
    }

    /**
     * Stop the PositionSmoother.
     */
    public void stop() {
        if(!started)
            return;

        this.started = false;

        TimingProvider.getInstance().unsetTimerTask(filterTask);
        filterTask = null;

        positioner.stop();
        if(inertialMovement != null) {
            inertialMovement.stop();
        }
    }

    /** Get the current position, or null if there is none.
     *
     * @return The current position, or null if there is none.
     */
    public FloorPosition getCurrentPosition() {
        return currentPosition;
    }

    /**
     * Called periodically to filter and return a new position. Takes into account the inertial movement since the last
     * call and the last position measurement (from the RFPositioner).
     */
    private void applyFilter() {


        // Nothing is output before the first RF measurement. onPosition sets currentPosition at
        // the same time, and both are cleared together, so currentPosition is non-null below.
        if(lastMeasurementPosition == null)
            return;

        if(lngMovementFilterHeading == null) {
            lngMovementFilterHeading = new KalmanFilter(correctNoiseHeading, predictNoiseHeading, 0);
        }

        if(latMovementFilterHeading == null) {
            latMovementFilterHeading = new KalmanFilter(correctNoiseHeading, predictNoiseHeading, 0);
        }

        if(movementFilterVelocity == null) {
            // The velocity noise in degrees is the average of the latitude and longitude
            // conversions at the current position. For 0.267 m at latitude 52 that is (2.40e-6 +
            // 3.89e-6) / 2 ≈ 3.14e-6.
            movementFilterVelocity = new KalmanFilter((convertMetersToLat(correctNoiseVelocity) + convertMetersToLng(correctNoiseVelocity)) / 2.0f, (convertMetersToLat(predictNoiseVelocity) + convertMetersToLng(predictNoiseVelocity)) / 2.0f, 0);
        }

        // Calculate the inertial movement from this period
        double heading = this.inertialMovement == null ? 0 : this.inertialMovement.getHeading();
        // With no calculator both values are 0, which makes the inertial movement [0, 0].
        double velocity = this.inertialMovement == null ? 0 : this.inertialMovement.getVelocity();
        double[] inertialMovement = calculateInertialMovement(heading, velocity);

        // Calculate new filter parameters. predict position, predict speed and correct...

        // Predict velocity of person
        double predictVelocity = Math.sqrt(inertialMovement[0] * inertialMovement[0] + inertialMovement[1] * inertialMovement[1]) - movementFilterVelocity.getEstimate();
        movementFilterVelocity.predict(predictVelocity);

        // Get heading vector and normalize it
        double inertialMovementLength = Math.sqrt(inertialMovement[0] * inertialMovement[0] + inertialMovement[1] * inertialMovement[1]);
        double[] normalizedInertialMovement = new double[]{0, 0};
        // Zero movement gives a zero direction vector instead of dividing by zero.
        if (inertialMovementLength > 0) {
            normalizedInertialMovement = new double[]{inertialMovement[0] / inertialMovementLength, inertialMovement[1] / inertialMovementLength};
        }

        // Predict new heading vector
        double[] deltaDeltaMovementHeading = new double[2];
        deltaDeltaMovementHeading[0] = normalizedInertialMovement[0] - lngMovementFilterHeading.getEstimate();
        deltaDeltaMovementHeading[1] = normalizedInertialMovement[1] - latMovementFilterHeading.getEstimate();
        lngMovementFilterHeading.predict(deltaDeltaMovementHeading[0]);
        latMovementFilterHeading.predict(deltaDeltaMovementHeading[1]);

        // Update the predicted position with heading and velocity prediction
        currentPosition = new FloorPosition(currentPosition.floor, new GeoLatLng(
                currentPosition.position.lat + latMovementFilterHeading.getEstimate() * movementFilterVelocity.getEstimate(),
                currentPosition.position.lng + lngMovementFilterHeading.getEstimate() * movementFilterVelocity.getEstimate()
        ));

        // Correct velocity and heading with measurements
        double[] deltaMeasurementMovement = new double[2];
        // The measurement gap is taken against the position just predicted, not the previous
        // tick's position.
        deltaMeasurementMovement[0] = lastMeasurementPosition.position.lng - currentPosition.position.lng;
        deltaMeasurementMovement[1] = lastMeasurementPosition.position.lat - currentPosition.position.lat;
        // Dividing by 30 applies only one tick's share of the gap. For example, a 3e-5 degree gap
        // becomes 1e-6 per tick.
        deltaMeasurementMovement[0] /= updatesPerSecond;
        deltaMeasurementMovement[1] /= updatesPerSecond;
        double correctVelocity = Math.sqrt(deltaMeasurementMovement[0] * deltaMeasurementMovement[0] + deltaMeasurementMovement[1] * deltaMeasurementMovement[1]);
        movementFilterVelocity.correct(correctVelocity);

        double[] correctHeading;
        // This avoids dividing by zero when the prediction lands exactly on the measurement.
        if (correctVelocity == 0) {
            correctHeading = new double[]{0, 0};
        } else {
            correctHeading = new double[]{deltaMeasurementMovement[0] / correctVelocity, deltaMeasurementMovement[1] / correctVelocity};
        }
        lngMovementFilterHeading.correct(correctHeading[0]);
        latMovementFilterHeading.correct(correctHeading[1]);


        // Update the current position based on the new heading and velocity
        currentPosition = new FloorPosition(currentPosition.floor, new GeoLatLng(
                currentPosition.position.lat + latMovementFilterHeading.getEstimate() * movementFilterVelocity.getEstimate(),
                currentPosition.position.lng + lngMovementFilterHeading.getEstimate() * movementFilterVelocity.getEstimate()
        ));

        // Each tick publishes a new FloorPosition object.
        callEventListeners(currentPosition);
    }

    /**
     * Calculate the inertial movement for one update period at the current position.
     * @param heading the heading angle
     * @param velocity the velocity
     * @return the movement in degrees as [deltaLng, deltaLat]
     */
    private double[] calculateInertialMovement(double heading, double velocity) {
        // The early return also skips reading currentPosition.
        if (velocity == 0) {
            return new double[]{0, 0};
        }
        // Heading is in radians, with 0 pointing north and π/2 pointing east. A velocity of 0.93
        // gives 0.0093 here and about 3.1e-4 after the per-tick division.
        double dx = Math.sin(heading) * (velocity / 100);
        double dy = Math.cos(heading) * (velocity / 100);

        dx = dx / updatesPerSecond;
        dy = dy / updatesPerSecond;

        // Convert meters movement back to geolocation
        float earthsRadius = 6378137;

        // applyFilter only calls this once a measurement exists, so currentPosition is non-null
        // here.
        double[] currentPosition = {this.currentPosition.position.lng, this.currentPosition.position.lat};

        double newLng = currentPosition[0] + (180 / Math.PI) * (dx / earthsRadius) / Math.cos(Math.PI/180.0 * currentPosition[1]);
        double newLat = currentPosition[1] + (180 / Math.PI) * (dy / earthsRadius);

        // The delta movement based on geolocation
        double deltaLng = newLng - currentPosition[0];
        double deltaLat = newLat - currentPosition[1];

        return new double[] {deltaLng, deltaLat};
    }

    /**
     * Calculate the equivalent movement in degrees longitude given a meters movement at the current position's latitude
     * @param meters the value in meters to translate into degrees.
     * @return the value meters translated into degrees.
     */
    private double convertMetersToLng(double meters) {

        // When there is no position, latitude 0 is used, where cos is 1 and the longitude
        // conversion equals the latitude one.
        double[] initialValues = new double[]{
                this.currentPosition == null ? 0 : this.currentPosition.position.lng,
                this.currentPosition == null ? 0 : this.currentPosition.position.lat
        };

        double earthsRadius = 6378137;

        double lngValue = initialValues[0] + (180 / Math.PI) * (meters / earthsRadius) / Math.cos(Math.PI/180.0 * initialValues[1]);
        double initialValue = initialValues[0];
        return lngValue - initialValue;
    }

    /**
     * Calculate the equivalent movement in degrees latitude given a meters movement.
     * @param meters the value in meters to translate into degrees.
     * @return the value meters translated into degrees.
     */
    private double convertMetersToLat(double meters) {

        double[] initialValues = new double[]{
                this.currentPosition == null ? 0 : this.currentPosition.position.lng,
                this.currentPosition == null ? 0 : this.currentPosition.position.lat
        };

        double earthsRadius = 6378137;

        double latValue = initialValues[1] + (180 / Math.PI) * (meters / earthsRadius);
        double initialValue = initialValues[1];
        return latValue - initialValue;
    }

    /**
     * Called by the RFPositioner when a new position is estimated.
     * @param position The new position that has been estimated by the RFPositioner.
     */
    @Override
    public void onPosition(FloorPosition position) {
        // The first RF position becomes the starting point. Later ones only update the floor, and
        // their coordinates pull the estimate through the correction in applyFilter.
        if (currentPosition == null) {
            currentPosition = position;
        } else {
            currentPosition.floor = position.floor;
        }

        lastMeasurementPosition = position;
    }

    /**
     * Called by the RFPositioner when the connection has been lost.
     */
    @Override
    public void lostConnection() {
        // After a lost connection, the next measurement restarts smoothing from scratch. Listeners
        // are not told here, because the engine hears this from the RFPositioner directly.
        lastMeasurementPosition = null;
        currentPosition = null;

        // Indicate that all filters should be reinstantiated
        lngMovementFilterHeading = null;
        latMovementFilterHeading = null;
        movementFilterVelocity = null;
    }

    /**
     * Called by the RFPositioner when the current location could not be determined.
     */
    @Override
    public void unknownLocation() {
        // This resets the same state as lostConnection, so smoothing restarts from the next
        // measurement.
        lastMeasurementPosition = null;
        currentPosition = null;

        // Indicate that all filters should be reinstantiated
        lngMovementFilterHeading = null;
        latMovementFilterHeading = null;
        movementFilterVelocity = null;
    }

    /**
     * Add a Position listener to be notified when a new position is estimated.
     * @param listener The listener to be notified.
     */
    public void addEventListener(PositionListener listener) {
        this.listeners.add(listener);
    }

    /**
     * Remove a PositionListener from being notified when a new position is estimated.
     * @param listener The listener to be removed from the list of listeners.
     */
    public void removeEventListener(PositionListener listener) {
        this.listeners.remove(listener);
    }

    /**
     * Helper function to notify all event listeners whenever a new position has been estimated.
     * @param position The new position that has been estimated.
     */
    private void callEventListeners(FloorPosition position) {
        for(PositionListener listener : listeners) {
            listener.position(position);
        }
    }

    /**
     * A listener that gets notified whenever a new position is estimated.
     */
    public interface PositionListener {
        /**
         * Called by the PositionSmoother whenever a new position has been estimated.
         * @param position The new position.
         */
        void position(FloorPosition position);
    }
}
