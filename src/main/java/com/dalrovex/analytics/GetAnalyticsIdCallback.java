package com.dalrovex.analytics;

/**
 * Interface for callback to retrieve the analyticsId.
 * Either parameter may be null.
 */
public interface GetAnalyticsIdCallback {
    /**
     * 
     * @param analyticsID Unique ID for this device (if null an error occured)
     * @param exception Exceptions that occured (may be null if no error occured)
     */
    public void analyticsId(String analyticsID, Exception exception);
}
