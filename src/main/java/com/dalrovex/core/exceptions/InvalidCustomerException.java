/*
 * Unchecked exception whose message names the customer; a null customer prints as "Customer null
 * is invalid."
 */
package com.dalrovex.core.exceptions;

/**
 * The Customer may not exist.
 */
public class InvalidCustomerException extends RuntimeException {

	private static final long serialVersionUID = -1225319271316240079L;

	private String customer;
	
	public InvalidCustomerException(String customer) {
		this.customer = customer;
	}

	@Override
	public String getMessage() {
		return "Customer "+this.customer+" is invalid.";
	}
}
