package com.dalrovex.sdk;

/**
 * Receives the result of MovinSDK.initialize, once per call.
 */
public interface MovinSDKCallback {
	/**
	 * @param success true if the customer and the key are valid
	 * @param exception why initialization failed, or null on success
	 */
	public void initialized(boolean success, Exception exception);
}
