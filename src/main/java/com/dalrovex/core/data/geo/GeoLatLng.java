package com.dalrovex.core.data.geo;

/**
 * A WGS84 coordinate in degrees.
 */
public class GeoLatLng {
	public double lat;
	public double lng;

	public GeoLatLng(double lat, double lng) {
		this.lat = lat;
		this.lng = lng;
	}
}
