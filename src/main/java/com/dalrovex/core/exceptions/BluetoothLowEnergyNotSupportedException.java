package com.dalrovex.core.exceptions;

/**
 * The device does not support Bluetooth Low Energy.
 */
public class BluetoothLowEnergyNotSupportedException extends Exception {

	private static final long serialVersionUID = 4211735312987354421L;

	@Override
	public String getMessage() {
		return "Bluetooth Low Energy is not supported on this device.";
	}
}
