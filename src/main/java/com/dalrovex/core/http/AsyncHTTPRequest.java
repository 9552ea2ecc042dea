/*
 * Wraps a blocking HTTPRequest. Each execute call starts a new thread and runs the request there,
 * then calls either onHTTPError or onHTTPResult with the constructor's tag on that thread.
 */
package com.dalrovex.core.http;

/**
 * Runs an HTTPRequest on a thread of its own and hands the outcome to the listener, exactly once.
 */
public class AsyncHTTPRequest {

	private final AsyncHTTPRequestListener listener;
	private final HTTPRequest request;
	private final String tag;

	public AsyncHTTPRequest(AsyncHTTPRequestListener listener, HTTPRequest.HTTPRequestMethod method) {
		this(listener, method, null);
	}

	public AsyncHTTPRequest(AsyncHTTPRequestListener listener, HTTPRequest.HTTPRequestMethod method, String tag) {
		this.listener = listener;
		this.request = new HTTPRequest(method);
		this.tag = tag;
	}

	public void setPostData(String postData) {
		request.setPostData(postData);
	}

	public void execute(final String url) {
		new Thread("AsyncHTTPRequest") {
			@Override
			public void run() {
				String result;
				try {
					result = request.execute(url);
				} catch (Exception ex) {
					listener.onHTTPError(tag, ex);
					// Returning here means a failed request never also produces an onHTTPResult
					// call.
					return;
				}
				listener.onHTTPResult(tag, result);
			}
		}.start();
	}
}
