package com.dalrovex.core.data.measurement;

import com.dalrovex.core.data.geo.GeoLatLng;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * A position on a floor. Its JSON form, {"floor": 1.0, "lat": 52.1, "lng": 5.1}, is the one the
 * cloud sends and receives.
 */
public class FloorPosition {
	public double floor;
	public GeoLatLng position;

	public FloorPosition(double floor, GeoLatLng position) {
		this.floor = floor;
		this.position = position;
	}

	public FloorPosition(JSONObject json) throws JSONException {
		this(json.getDouble("floor"), new GeoLatLng(json.getDouble("lat"), json.getDouble("lng")));
	}

	public JSONObject toJSONObject() {
		Map<String, Object> json = new HashMap<String, Object>();
		json.put("floor", floor);
		json.put("lat", position.lat);
		json.put("lng", position.lng);
		return new JSONObject(json);
	}
}
