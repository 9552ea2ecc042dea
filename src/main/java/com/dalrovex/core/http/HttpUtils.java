package com.dalrovex.core.http;

import android.content.Context;

/**
 * Holds the application context for the HTTP layer.
 */
public final class HttpUtils {

	private static Context context;

	private HttpUtils() {
	}

	public static void setContext(Context context) {
		HttpUtils.context = context;
	}
}
