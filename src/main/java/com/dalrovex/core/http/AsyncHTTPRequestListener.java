package com.dalrovex.core.http;

/**
 * Receives the outcome of an AsyncHTTPRequest, on the request's own thread.
 */
public interface AsyncHTTPRequestListener {
	/**
	 * @param tag the tag given to the request
	 * @param result the body of the answer
	 */
	public void onHTTPResult(String tag, String result);

	/**
	 * @param tag the tag given to the request
	 * @param exception why the request failed
	 */
	public void onHTTPError(String tag, Exception exception);
}
