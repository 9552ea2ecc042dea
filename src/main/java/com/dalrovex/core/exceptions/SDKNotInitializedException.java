package com.dalrovex.core.exceptions;

/**
 * The SDK must be initialized first.
 */
public class SDKNotInitializedException extends Exception {

	private static final long serialVersionUID = -5518406362781960542L;

	@Override
	public String getMessage() {
		return "The SDK is not initialized, call initialize first.";
	}
}
