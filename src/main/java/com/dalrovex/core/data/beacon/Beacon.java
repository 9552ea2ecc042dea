package com.dalrovex.core.data.beacon;

import java.util.Objects;
import java.util.UUID;

/**
 * An iBeacon seen in a scan. Beacons are equal when uuid, major and minor are, so the same beacon
 * is recognised across scans whatever its address, name or scan response.
 */
public class Beacon {
	private UUID uuid;
	private int major;
	private int minor;
	private String address;
	private String name;
	/**
	 * The rssi measured at 1 meter, as the beacon advertises it.
	 */
	private byte txPower;
	private int batteryLevel;
	private String beaconCode;
	private String manufacturer;
	private boolean hasScanResponse = false;

	public Beacon(UUID uuid, int major, int minor, String address, String name, byte txPower) {
		this.uuid = uuid;
		this.major = major;
		this.minor = minor;
		this.address = address;
		this.name = name;
		this.txPower = txPower;
	}

	public UUID getUUID() {
		return uuid;
	}

	public int getMajor() {
		return major;
	}

	public int getMinor() {
		return minor;
	}

	public byte getTxPower() {
		return txPower;
	}

	public int getBatteryLevel() {
		return batteryLevel;
	}

	public void setBatteryLevel(int batteryLevel) {
		this.batteryLevel = batteryLevel;
	}

	public void setBeaconCode(String beaconCode) {
		this.beaconCode = beaconCode;
	}

	public void setManufacturer(String manufacturer) {
		this.manufacturer = manufacturer;
	}

	public boolean hasScanResponse() {
		return hasScanResponse;
	}

	public void setHasScanResponse(boolean hasScanResponse) {
		this.hasScanResponse = hasScanResponse;
	}

	@Override
	public int hashCode() {
		return Objects.hash(uuid, major, minor);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		Beacon other = (Beacon) obj;
		return major == other.major && minor == other.minor && Objects.equals(uuid, other.uuid);
	}
}
