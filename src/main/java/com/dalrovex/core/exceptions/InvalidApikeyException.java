/*
 * Checked exception whose message names the rejected apikey, so key abc gives "Apikey abc is
 * invalid."
 */
package com.dalrovex.core.exceptions;

/**
 * The Apikey is invalid.
 */
public class InvalidApikeyException extends Exception {

	private static final long serialVersionUID = -3336212495743101180L;

	private String apikey;
	
	public InvalidApikeyException(String apikey) {
		this.apikey = apikey;
	}

	@Override
	public String getMessage() {
		return "Apikey "+this.apikey+" is invalid.";
	}
}
