/*
 * Checked exception whose getMessage builds "Service X is not available" from the name given to
 * the constructor.
 */
package com.dalrovex.core.exceptions;

/**
 * The Service is not available.
 */
public class ServiceNotAvailableException extends Exception {

	private static final long serialVersionUID = 6785177084495297857L;
	
	private String service;
	
	public ServiceNotAvailableException(String service) {
		this.service = service;
	}

	@Override
	public String getMessage() {
		return "Service "+this.service+" is not available";
	}
}
