/*
 * Builds the cloud request URLs and JSON request bodies from process-wide static settings. The
 * setters store customer, host name, apikey and password, and they must run before any builder,
 * since getBaseUrl throws a RuntimeException while customer or host is null. Every URL builder but
 * customerExistsURL appends a path and query to getBaseUrl and passes the result through
 * appendApikey, and getFingerprintApiKeyURL also adds the password. The settings are plain static
 * fields, so a later setter call changes every URL built after it.
 */
package com.dalrovex.core.http;

import com.dalrovex.core.data.measurement.FloorPosition;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public final class UrlFactory {

	private static String customer;
	private static String hostName;
	private static String apikey;
	private static String password;
	
	static {
		// A default host is set when the class loads, so setHostName is optional; setting it to
		// null makes both base URL getters throw.
		hostName = "positioning-cloud.example";
	}

	public static void setCustomer(String customer) {
		UrlFactory.customer = customer;
	}

	public static void setHostName(String hostName) {
		UrlFactory.hostName = hostName;
	}
	
	public static void setApikey(String apikey) {
		UrlFactory.apikey = apikey;
	}

	public static void setPassword(String password) {
		UrlFactory.password = password;
	}
	
	/**
	 * System-level base on the box subdomain of the host; unlike getBaseUrl it does not need a
	 * customer.
	 */
	private static String getBaseSystemUrl() {
		if (hostName == null) {
			throw new RuntimeException("HostName is not set, cannot connect to the cloud");
		}
		return "https://box." + hostName;
	}

	/**
	 * Uses the customer as a subdomain, so customer shop with host h yields the authority shop.h;
	 * the customer check runs first.
	 */
	private static String getBaseUrl() {
		if (customer == null) {
			throw new RuntimeException("Customer is not set, cannot connect to the cloud");
		}

		if (hostName == null) {
			throw new RuntimeException("HostName is not set, cannot connect to the cloud");
		}

		return "https://" + customer + "." + hostName;
	}
	
	/**
	 * Chooses the separator by splitting on '?': one piece means there is no query yet, so
	 * ?password= starts one, otherwise &password= extends it. A password that was never set is
	 * appended as the text null.
	 */
	private static String appendPassword(String url){
		String[] itemsByQuestionmark = url.split("\\?");
		if(itemsByQuestionmark.length == 1)
			return url + "?password=" + password;
		else {
			return url + "&password=" + password;
		}
	}

	/**
	 * Same separator rule as appendPassword, so /getPosition/ becomes /getPosition/?apiKey=K while
	 * /getmaps?includeBuildings=true gains &apiKey=K.
	 */
	private static String appendApikey(String url) {
		String[] itemsByQuestionmark = url.split("\\?");
		if(itemsByQuestionmark.length == 1)
			return url + "?apiKey=" + apikey;
		else {
			return url + "&apiKey=" + apikey;
		}
	}
	
	public static String getPositionURL() {
		return appendApikey(getBaseUrl() + "/wps/positioner/getPosition/");
	}

	public static String getAvailableServicesURL() {
		return appendApikey(getBaseUrl() + "/data/system/getServicesForApiKey/");
	}

	public static String getTileURL(String layer, String style, int x, int y, int zoom, float floor) {
		// Locale.US keeps %d in ASCII digits and the floor goes through Float.toString, so x 3, y
		// 5, zoom 18 and floor 2 give TileCol=3&TileRow=5&TileZoom=18&TileFloor=2.0.
		String stringFormat = "/wmts?request=GetTile&Layer=%s&Style=%s&TileCol=%d&TileRow=%d&TileZoom=%d&TileFloor=%s";
		return appendApikey(getBaseUrl() + String.format(Locale.US, stringFormat, layer, style, x, y, zoom, Float.valueOf(floor).toString()));
	}

	public static String validateLoginURL() {
		// The password already opens the query, so appendApikey adds the key with & rather than ?.
		return appendApikey(getBaseUrl() + String.format("/data/system/validatelogin?password=%s", password));
	}
	
	public static String getMapsURL(boolean includeBuildings, boolean includeEntities) {
		return appendApikey(getBaseUrl() + String.format("/data/maps/getmaps?includeBuildings=%b&includeEntities=%b", includeBuildings, includeEntities));
	}

	public static String getMapURL(String mapId, boolean includeBuildings, boolean includeEntities) {
		return appendApikey(getBaseUrl() + String.format("/data/maps/getmap?mapid=%s&includeBuildings=%b&includeEntities=%b", mapId, includeBuildings, includeEntities));
	}
	
	public static String getFingerprintPlansURL(String mapId, boolean includeFingerprintPaths, boolean includeMeasurements, boolean includeMeasurementEvents) {
		return appendApikey(getBaseUrl() + String.format("/data/fingerprints/getFingerprintPlans?&mapId=%s&includeFingerprintPaths=%b&includeMeasurements=%b&includeMeasurementEvents=%b", mapId, includeFingerprintPaths, includeMeasurements, includeMeasurementEvents));
	}
	
	public static String getFingerprintPlanURL(String fingerprintPlanId, boolean includeFingerprintPaths, boolean includeMeasurements, boolean includeMeasurementEvents) {
		return appendApikey(getBaseUrl() + String.format("/data/fingerprints/getFingerprintPlan?&fingerprintPlanId=%s&includeFingerprintPaths=%b&includeMeasurements=%b&includeMeasurementEvents=%b", fingerprintPlanId, includeFingerprintPaths, includeMeasurements, includeMeasurementEvents));
	}
	
	public static String getFingerprintPathsURL(String fingerprintPlanId, boolean includeMeasurements, boolean includeMeasurementEvents) {
		return appendApikey(getBaseUrl() + String.format("/data/fingerprints/getFingerprintPaths?&fingerprintPlanId=%s&includeMeasurements=%b&includeMeasurementEvents=%b", fingerprintPlanId, includeMeasurements, includeMeasurementEvents));
	}
	
	public static String getMeasurementsURL(String fingerprintPathId, boolean includeMeasurementEvents) {
		return appendApikey(getBaseUrl() + String.format("/data/fingerprints/getMeasurements?&fingerprintPathId=%s&includeMeasurementEvents=%b", fingerprintPathId, includeMeasurementEvents));
	}
	
	public static String addMeasurementURL() {
		return appendApikey(getBaseUrl() + "/data/fingerprints/addMeasurement");
	}
	
	public static String deleteMeasurementURL(String measurementId) {
		return appendApikey(getBaseUrl() + String.format("/data/fingerprints/deleteMeasurement?measurementId=%s", measurementId));
	}
	
	public static String findOrCreateTransmittersURL(){
		return appendApikey(getBaseUrl() + "/data/fingerprints/findorcreatetransmitters");
	}
	
	public static String findOrCreateAccessPoint(){
		return appendApikey(getBaseUrl() + "/data/fingerprints/findOrCreateAccessPoint");
	}
	
	public static String getSessionURL(String sessionId){
		// This endpoint passes the request type as query parameters on /data rather than in the
		// path, so the key is appended with &.
		return appendApikey(getBaseUrl() + String.format("/data?Type=Fingerprints&Request=getSession&sessionId=%s", sessionId));
	}
	
	public static String startSessionURL(){
		return appendApikey(getBaseUrl() + "/data/fingerprints/startSession");
	}
	
	public static String getBeaconGroupsURL(String mapId, boolean includeBeacons){
		return appendApikey(getBaseUrl() + String.format("/data/beacons/getbeacongroups?&mapId=%s&includeBeacons=%b", mapId, includeBeacons));
	}
	
	public static String getBeaconsURL(String beaconGroupId){
		return appendApikey(getBaseUrl() + String.format("/data/beacons/getBeacons?&beaconGroupId=%s", beaconGroupId));
	}
	
	public static String findOrCreateBeacon(String mapId, boolean addToUnrecognizedGroup){
		return appendApikey(getBaseUrl() + String.format("/data/beacons/findOrCreateBeacon?mapId=%s&addToUnrecognizedGroup=%b", mapId, addToUnrecognizedGroup));
	}
	
	public static String setBeaconBatteryLevelsURL(){
		return appendApikey(getBaseUrl() + "/data/beacons/setbeaconbatterylevels");
	}
	
	public static String beaconsScannedURL(){
		return appendApikey(getBaseUrl() + "/data/beacons/beaconsscanned");
	}

	/**
	 * Checks the customer itself because getBaseSystemUrl checks only the host; the customer goes
	 * into the query, and no apikey is added.
	 */
	public static String customerExistsURL() {
		if (customer == null) {
			throw new RuntimeException("Customer is not set, cannot connect to the cloud");
		}
		return getBaseSystemUrl() + "/customerExists?customerName=" + customer;
	}
	
	public static String getFingerprintApiKeyURL() {
		// Order sets the separators: the key is appended first with ?, then the password with &,
		// giving getFingerprintApiKey?apiKey=K&password=P.
		return appendPassword(appendApikey(getBaseUrl() + "/data/system/getFingerprintApiKey"));
	}

	public static String getAssetURL(String assetId) {
		return appendApikey(getBaseUrl() + String.format("/data/analytics/getAsset?assetId=%s", assetId));
	}

	public static String createAssetURL() {
		return appendApikey(getBaseUrl() + "/data/analytics/createAsset");
	}

	/**
	 * Returns a two-key JSON object as text; the order of keys in the output follows the HashMap
	 * and is not fixed.
	 */
	public static String createAssetPostData(String osVersion, String deviceModel) {
		Map<String, Object> postData = new HashMap<String, Object>();
		postData.put("osVersion", osVersion);
		postData.put("deviceModel", deviceModel);
		return new JSONObject(postData).toString();
	}

	public static String addAssetPositionURL() {
		return appendApikey(getBaseUrl() + "/data/analytics/addAssetPosition");
	}

	/**
	 * The position is nested as its own JSON object, so a null position throws
	 * NullPointerException before any body is built.
	 */
	public static String addAssetPositionPostData(String assetId, FloorPosition position) {
		Map<String, Object> postData = new HashMap<String, Object>();
		postData.put("assetId", assetId);
		postData.put("position", position.toJSONObject());
		return new JSONObject(postData).toString();
	}
}
