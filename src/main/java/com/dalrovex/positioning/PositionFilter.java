package com.dalrovex.positioning;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import org.apache.commons.math3.filter.DefaultMeasurementModel;
import org.apache.commons.math3.filter.DefaultProcessModel;
import org.apache.commons.math3.filter.KalmanFilter;
import org.apache.commons.math3.filter.MeasurementModel;
import org.apache.commons.math3.filter.ProcessModel;
import org.apache.commons.math3.linear.Array2DRowRealMatrix;
import org.apache.commons.math3.linear.ArrayRealVector;
import org.apache.commons.math3.linear.RealMatrix;
import org.apache.commons.math3.linear.RealVector;

/**
 * Position filter based on Kalman filters. Two KalmanFilter objects are created to estimate latitude and longitude separately.
 */
public class PositionFilter {


    private static Logger logger = LoggerFactory.getLogger(PositionFilter.class);

    /**
     * KalmanFilter object taking measurements based on the longitude.
     */
    private KalmanFilter lngFilter = null;

    /**
     * KalmanFilter object taking measurements based on the latitude.
     */
    private KalmanFilter latFilter = null;

    /**
     * Whether the two position filters are instantiated or not. Once one filter is not instantiated, both won't be. Only in
     * the correct method the filters are initiated. The reason for that is that we do not know a starting point
     * without a measurement.
     * @return true if the filters are initiated, false otherwise. Other functions in the class should be called only if this
     * function returns true.
     */
    public boolean instantiated() {
        if(lngFilter == null || latFilter == null) {
            return false;
        }
        return true;
    }

    /**
     * Get the current best estimation of the position according to the filter. Make sure that instantiated() returns true.
     * @return the position as an array [longitude, latitude]
     */
    public double[] getEstimate() {
        if (!instantiated()) {
            logger.error("The position filter is not yet instantiated, perform the 'instantiated()' check before calling getEstimate.");
            throw new RuntimeException("Position filter is not yet instantiated.");
        }
        double estimatedLng = lngFilter.getStateEstimation()[0];
        double estimatedLat = latFilter.getStateEstimation()[0];
        return new double[]{estimatedLng, estimatedLat};
    }

    /**
     * Correct the filter with a measurement. If called for the first time the filter is initiated and when called
     * subsequently the measurement is taken as an input for the filter. The measurement should be (near) the value
     * that the filter tries to predict (see also getEstimate()).
     * @param position The measured position
     */
    public void correct(double[] position) {
        if (!instantiated()) {
            // The first measurement only seeds both filters as their initial state. It is not also
            // applied as a correction.
            lngFilter = createKalmanFilter(position, true);
            latFilter = createKalmanFilter(position, false);
        }
        else {
            // The position is ordered [longitude, latitude]. Index 0 goes to lngFilter and index 1
            // to latFilter.
            lngFilter.correct(new double[]{position[0]});
            latFilter.correct(new double[]{position[1]});
        }
    }

    /**
     * Perform a prediction of the new position. When called after the filter is instantiated, this function will make an
     * estimate of the new position based on the deltaMovement and suggest this value as the current position. However this
     * position is only a prediction and not a real measurement, hence this position is only a hint.
     * @param deltaMovement movement parameters [deltaX, deltaY] in meters.
     */
    public void predict(double[] deltaMovement) {
        // Predictions before the first correct() are dropped, because there is no state to move
        // yet.
        if (!instantiated()) {
            return;
        }
        // This is the WGS84 equatorial radius in meters. It is exact in a float, since it is below
        // 2^24.
        float earthsRadius = 6378137;

        double[] currentPosition = getEstimate();

        // Convert meters movement back to geolocation
        double newLng = currentPosition[0] + (180 / Math.PI) * (deltaMovement[0] / earthsRadius) / Math.cos(Math.PI/180.0 * currentPosition[1]);
        // One meter is 180/π/6378137 ≈ 8.98e-6 degrees of latitude. Longitude divides that by
        // cos(lat), so at latitude 52 one meter east is ≈ 1.46e-5 degrees.
        double newLat = currentPosition[1] + (180 / Math.PI) * (deltaMovement[1] / earthsRadius);

        // The delta movement based on geolocation
        double deltaLng = newLng - currentPosition[0];
        double deltaLat = newLat - currentPosition[1];

        // The control matrix B is [1], so the degree delta is added directly to each state.
        lngFilter.predict(new double[]{deltaLng});
        latFilter.predict(new double[]{deltaLat});
    }

    /**
     * Function to create a KalmanFilter object based on the initial values and whether we are making an estimate
     * for the longitude (true) or the latitude (false).
     * @param initialValues the initial values to instantiate the filter. Values are [longitude, latitude]
     * @param longitude true, we take the longitude as initial value, false, we take the latitude as initial value.
     * @return The Kalman filter object.
     */
    private KalmanFilter createKalmanFilter(double[] initialValues, boolean longitude) {

        // These noise values are in meters and are converted to degrees below. At latitude 52 the
        // 6 m and 7 m become about 5.39e-5 and 6.29e-5 degrees of latitude, or 8.75e-5 and 1.02e-4
        // degrees of longitude.
        double predictNoise = 6;
        double correctNoise = 7;
        float earthsRadius = 6378137;

        // Convert the predict and correct noise from meters to degrees.
        double predictNoiseDegrees;
        double correctNoiseDegrees;
        double initialValue;
        if (longitude) {
            // The cos(latitude) scaling uses the initial position only. It stays fixed for the
            // life of the filter even as the estimate moves.
            predictNoiseDegrees = initialValues[0] + (180 / Math.PI) * (predictNoise / earthsRadius) / Math.cos(Math.PI/180.0 * initialValues[1]);
            correctNoiseDegrees = initialValues[0] + (180 / Math.PI) * (correctNoise / earthsRadius) / Math.cos(Math.PI/180.0 * initialValues[1]);
            initialValue = initialValues[0];
        } else {
            predictNoiseDegrees = initialValues[1] + (180 / Math.PI) * (predictNoise / earthsRadius);
            correctNoiseDegrees = initialValues[1] + (180 / Math.PI) * (correctNoise / earthsRadius);
            initialValue = initialValues[1];
        }
        // We want the error 'around zero' instead of around the initial value
        predictNoiseDegrees -= initialValue;
        correctNoiseDegrees -= initialValue;


        // transition matrix A = [1]
        RealMatrix A = new Array2DRowRealMatrix(new double[]{1.0d});

        // control input matrix B = [1]
        RealMatrix B = new Array2DRowRealMatrix(new double[]{1d});

        // measurement matrix H = [1]
        RealMatrix H = new Array2DRowRealMatrix(new double[]{1d});

        // initial state
        RealVector x = new ArrayRealVector(new double[] {initialValue});

        // process noise matrix Q
        RealMatrix Q = new Array2DRowRealMatrix(new double[] {predictNoiseDegrees});

        // initial error covariance matrix P0 = [1]
        RealMatrix P0 = new Array2DRowRealMatrix(new double[]{1d});

        // measurement noise matrix R
        RealMatrix R = new Array2DRowRealMatrix(new double[] {correctNoiseDegrees});

        // P0 = [1] square degree is far larger than R, so the first corrections pull the state
        // almost fully onto the measurement.
        ProcessModel pm
                = new DefaultProcessModel(A, B, Q, x, P0);
        MeasurementModel mm = new DefaultMeasurementModel(H, R);

        return new KalmanFilter(pm, mm);
    }
}
