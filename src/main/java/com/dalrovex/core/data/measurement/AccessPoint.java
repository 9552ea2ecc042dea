package com.dalrovex.core.data.measurement;

import java.util.Objects;

/**
 * A WiFi access point seen in a scan. Access points are equal when their BSSID is.
 */
public class AccessPoint {
	private String ssid;
	private String bssid;
	private int frequency;
	private String capabilities;

	public AccessPoint(String ssid, String bssid, int frequency, String capabilities) {
		this.ssid = ssid;
		this.bssid = bssid;
		this.frequency = frequency;
		this.capabilities = capabilities;
	}

	public String getBSSID() {
		return bssid;
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(bssid);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		return Objects.equals(bssid, ((AccessPoint) obj).bssid);
	}
}
