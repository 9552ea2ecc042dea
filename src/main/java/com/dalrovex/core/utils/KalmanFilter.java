package com.dalrovex.core.utils;

/**
 * One-dimensional Kalman filter with a constant model: predict adds a control value to the
 * estimate, correct pulls the estimate towards a measurement.
 */
public class KalmanFilter {
    private final double measurementNoise;
    private final double processNoise;
    private double estimate;
    private double errorCovariance = 1;

    public KalmanFilter(double measurementNoise, double processNoise, double initialEstimate) {
        this.measurementNoise = measurementNoise;
        this.processNoise = processNoise;
        this.estimate = initialEstimate;
    }

    public void predict(double control) {
        estimate += control;
        errorCovariance += processNoise;
    }

    public void correct(double measurement) {
        double gain = errorCovariance / (errorCovariance + measurementNoise);
        estimate += gain * (measurement - estimate);
        errorCovariance = (1 - gain) * errorCovariance;
    }

    public double getEstimate() {
        return estimate;
    }
}
