/*
 * Holds one recording run: the session and fingerprint path it belongs to, a start time, optional
 * start and end GPS fixes, a time-stamped position path and a separate event list for each sensor
 * kind. A live run comes from the (Session, FingerprintPath) constructor, which stamps startTime
 * and creates an empty timePath. It then grows through addTimePathEntry and the add...Event
 * methods. A stored run is rebuilt by the JSON constructor, and toRequestJSON writes back the same
 * keys that constructor reads; getSaveURL and getDeleteURL give the matching endpoints.
 */
package com.dalrovex.core.data.measurement;

import com.dalrovex.core.data.DataObject;
import com.dalrovex.core.data.beacon.Beacon;
import com.dalrovex.core.data.geo.GeoLatLng;
import com.dalrovex.core.http.UrlFactory;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class Measurement extends DataObject {

    /**
     * Set only from "_id" in the JSON constructor, so a live measurement has none and
     * toRequestJSON leaves the key out.
     */
    private String id;

    /**
     * Used only when no Session object is held; getSessionID prefers the held session's own id.
     */
    private String sessionID;

    private Session session;

    private String fingerprintPathID;

    private FingerprintPath fingerprintPath;

    /**
     * Milliseconds since the epoch, from System.currentTimeMillis for a live run or from
     * "startTime" in stored JSON.
     */
    private long startTime;

    private GeoLatLng startGPS, endGPS;
    /**
     * Kept free of duplicates by addUnrecognizedBeacon and addUnrecognizedAccessPoint, which
     * compare with equals.
     */
    private List<Beacon> unrecognizedBeacons = new ArrayList<>();
    private List<AccessPoint> unrecognizedAccessPoints = new ArrayList<>();

    private ArrayList<TimePosition> timePath;
    /**
     * Field initializers give every constructor empty event lists, so the JSON constructor can
     * append to them and a missing array simply leaves its list empty.
     */
    private List<RFMeasurementEvent> bluetoothEvents = new ArrayList<>();
    private List<RFMeasurementEvent> wifiEvents = new ArrayList<>();
    private List<MeasurementEvent> accelerometerEvents = new ArrayList<>();
    private List<MeasurementEvent> magneticFieldEvents = new ArrayList<>();
    private List<MeasurementEvent> rotationVectorEvents = new ArrayList<>();
    private List<MeasurementEvent> stepEvents = new ArrayList<>();
    private List<MeasurementEvent> orientationEvents = new ArrayList<>();
    private List<MeasurementEvent> headingEvents = new ArrayList<>();

    public Measurement() {
    }

    /**
     * Live-recording constructor: the start time is taken at creation, so build it when measuring
     * begins.
     */
    public Measurement(Session session, FingerprintPath fingerprintPath) {
        this.session = session;
        this.fingerprintPath = fingerprintPath;
        startTime = System.currentTimeMillis();
        timePath = new ArrayList<>();
    }

    public Measurement(JSONObject data) throws JSONException {
        // With no session or path objects, the ids must come from the JSON, which makes
        // "sessionID" required on this path.
        this(null, null, data);
    }

    /**
     * Reads a stored measurement. startTime and timePath are required, and so is sessionID when
     * session is null; a missing one throws JSONException. _id, fingerprintPathID, startGPS, endGPS
     * and events may be absent, as may each list inside events.
     */
    public Measurement(Session session, FingerprintPath fingerprintPath, JSONObject data) throws JSONException {
        // The has check lets "_id" be absent without getString throwing.
        if (data.has("_id")) id = data.getString("_id");
        this.session = session;
        // A given session wins, and the JSON "sessionID" is then not read at all.
        this.sessionID = session != null ? session.getID() : data.getString("sessionID");
        this.fingerprintPath = fingerprintPath;
        // optString keeps a missing "fingerprintPathID" from throwing, unlike sessionID.
        this.fingerprintPathID = fingerprintPath != null ? fingerprintPath.getID() : data.optString("fingerprintPathID");
        startTime = data.getLong("startTime");
        // optJSONArray yields null when the key is missing or not an array, and the GPS field then
        // stays null.
        JSONArray jsonStartGPS = data.optJSONArray("startGPS");
        if (jsonStartGPS != null) startGPS = new GeoLatLng(jsonStartGPS);
        JSONArray jsonEndGPS = data.optJSONArray("endGPS");
        if (jsonEndGPS != null) endGPS = new GeoLatLng(jsonEndGPS);

        // the measured path, required in the JSON
        timePath = new ArrayList<>();
        // getJSONArray throws when "timePath" is missing, and entries are added in their stored
        // order.
        JSONArray jsonTimePath = data.getJSONArray("timePath");
        for (int i = 0; i < jsonTimePath.length(); i++) {
            JSONObject jsonTimePosition = jsonTimePath.getJSONObject(i);
            timePath.add(new TimePosition(jsonTimePosition));
        }

        // add events from measurement
        JSONObject jsonEvents = data.optJSONObject("events");
        if (jsonEvents != null) {
            // Each list is read by a helper that skips a null array, so any subset of the eight
            // event keys may be present.
            readRFMeasurementEvents(bluetoothEvents, jsonEvents.optJSONArray("bluetooth"));
            readRFMeasurementEvents(wifiEvents, jsonEvents.optJSONArray("wifi"));
            readMeasurementEvents(accelerometerEvents, jsonEvents.optJSONArray("accelerometer"));
            readMeasurementEvents(magneticFieldEvents, jsonEvents.optJSONArray("magneticField"));
            readMeasurementEvents(rotationVectorEvents, jsonEvents.optJSONArray("rotationVector"));
            readMeasurementEvents(stepEvents, jsonEvents.optJSONArray("step"));
            readMeasurementEvents(orientationEvents, jsonEvents.optJSONArray("orientation"));
            readMeasurementEvents(headingEvents, jsonEvents.optJSONArray("heading"));
        }
    }

    private void readRFMeasurementEvents(List<RFMeasurementEvent> list, JSONArray data) throws JSONException {
        // A null array means the key was missing or not an array, and the list is left unchanged.
        if (data == null) return;
        for (int i = 0; i < data.length(); i++) {
            // getJSONObject throws on a non-object element, which aborts the whole constructor.
            list.add(new RFMeasurementEvent(data.getJSONObject(i)));
        }
    }

    private void readMeasurementEvents(List<MeasurementEvent> list, JSONArray data) throws JSONException {
        if (data == null) return;
        for (int i = 0; i < data.length(); i++) {
            list.add(new MeasurementEvent(data.getJSONObject(i)));
        }
    }

    @Override
    public String getID() {
        return id;
    }

    public String getSessionID() {
        // The id is read from the session on each call instead of being copied, so it always
        // tracks the session object; without one, the id stored from JSON is used.
        if (session != null) return session.getID();
        return sessionID;
    }

    public Session getSession() {
        return session;
    }

    public String getFingerprintPathID() {
        // Same rule as getSessionID: the held path's current id comes first, then the stored one.
        if (fingerprintPath != null) return fingerprintPath.getID();
        return fingerprintPathID;
    }

    public FingerprintPath getFingerprintPath() {
        return fingerprintPath;
    }

    public void setStartGPS(GeoLatLng startGPS) {
        this.startGPS = startGPS;
    }

    public GeoLatLng getStartGPS() {
        return startGPS;
    }

    public void setEndGPS(GeoLatLng endGPS) {
        this.endGPS = endGPS;
    }

    public GeoLatLng getEndGPS() {
        return endGPS;
    }

    public List<TimePosition> getTimePath() {
        return timePath;
    }

    public void addTimePathEntry(TimePosition timePosition) {
        // Entries stay in call order, and toRequestJSON writes them in that order.
        timePath.add(timePosition);
    }

    public long getStartTime() {
        return startTime;
    }

    // Adds the beacon unless an equal one is already stored
    public void addUnrecognizedBeacon(Beacon beacon) {
        // The linear scan costs time in proportion to the list size, and what counts as a
        // duplicate depends on Beacon.equals.
        for (int i = 0; i < unrecognizedBeacons.size(); i++) {
            if (unrecognizedBeacons.get(i).equals(beacon)) return;
        }
        unrecognizedBeacons.add(beacon);
    }

    public void addUnrecognizedAccessPoint(AccessPoint accessPoint) {
        // Access points follow the same rule: a linear equals scan, with only the first equal
        // entry kept.
        for (int i = 0; i < unrecognizedAccessPoints.size(); i++) {
            if (unrecognizedAccessPoints.get(i).equals(accessPoint)) return;
        }
        unrecognizedAccessPoints.add(accessPoint);
    }

    public List<RFMeasurementEvent> getBluetoothEvents() {
        return bluetoothEvents;
    }

    public List<RFMeasurementEvent> getWifiEvents() {
        return wifiEvents;
    }

    public List<MeasurementEvent> getAccelerometerEvents() {
        return accelerometerEvents;
    }

    public List<MeasurementEvent> getMagneticFieldEvents() {
        return magneticFieldEvents;
    }

    public List<MeasurementEvent> getRotationVectorEvents() {
        return rotationVectorEvents;
    }

    public List<MeasurementEvent> getStepEvents() {
        return stepEvents;
    }

    public List<MeasurementEvent> getOrientationEvents() {
        return orientationEvents;
    }

    public List<MeasurementEvent> getHeadingEvents() {
        return headingEvents;
    }

    /**
     * Unlike the unrecognized lists, the event lists keep every event, duplicates included.
     */
    public void addBluetoothEvent(RFMeasurementEvent event) {
        bluetoothEvents.add(event);
    }

    public void addWifiEvent(RFMeasurementEvent event) {
        wifiEvents.add(event);
    }

    public void addAccelerometerEvent(MeasurementEvent event) {
        accelerometerEvents.add(event);
    }

    public void addMagneticFieldEvent(MeasurementEvent event) {
        magneticFieldEvents.add(event);
    }

    public void addRotationVectorEvent(MeasurementEvent event) {
        rotationVectorEvents.add(event);
    }

    public void addStepEvent(MeasurementEvent event) {
        stepEvents.add(event);
    }

    public void addOrientationEvent(MeasurementEvent event) {
        orientationEvents.add(event);
    }

    public void addHeadingEvent(MeasurementEvent event) {
        headingEvents.add(event);
    }

    @Override
    public JSONObject toRequestJSON() throws JSONException {

        JSONObject serializedData = new JSONObject();

        // putOpt skips a null id, so an unsaved measurement is sent without "_id".
        serializedData.putOpt("_id", getID());
        // The getters are used so that ids from held session and path objects are preferred over
        // stored strings.
        serializedData.put("sessionID", getSessionID());
        serializedData.put("fingerprintPathID", getFingerprintPathID());
        serializedData.put("startTime", startTime);

        // GPS keys are written only when set, matching the optional reads in the JSON constructor.
        if (startGPS != null) serializedData.put("startGPS", startGPS.toJSONArray());
        if (endGPS != null) serializedData.put("endGPS", endGPS.toJSONArray());

        JSONArray jsonTimePath = new JSONArray();
        for (int i = 0; i < timePath.size(); i++) {
            // Putting by index keeps the path order, so the JSON constructor rebuilds the same
            // sequence.
            jsonTimePath.put(i, timePath.get(i).toJSONObject());
        }
        serializedData.put("timePath", jsonTimePath);

        // "events" is always written with all eight arrays, even when they are empty, while the
        // reader also accepts missing ones.
        JSONObject jsonEvents = new JSONObject();

        JSONArray jsonBluetooth = new JSONArray();
        for (int i = 0; i < bluetoothEvents.size(); i++) {
            jsonBluetooth.put(i, bluetoothEvents.get(i).toJSONObject());
        }
        jsonEvents.put("bluetooth", jsonBluetooth);

        JSONArray jsonWiFi = new JSONArray();
        for (int i = 0; i < wifiEvents.size(); i++) {
            jsonWiFi.put(i, wifiEvents.get(i).toJSONObject());
        }
        jsonEvents.put("wifi", jsonWiFi);

        JSONArray jsonAccelerometer = new JSONArray();
        for (int i = 0; i < accelerometerEvents.size(); i++) {
            jsonAccelerometer.put(i, accelerometerEvents.get(i).toJSONObject());
        }
        jsonEvents.put("accelerometer", jsonAccelerometer);

        JSONArray jsonMagneticField = new JSONArray();
        for (int i = 0; i < magneticFieldEvents.size(); i++) {
            jsonMagneticField.put(i, magneticFieldEvents.get(i).toJSONObject());
        }
        jsonEvents.put("magneticField", jsonMagneticField);

        JSONArray jsonRotationVector = new JSONArray();
        for (int i = 0; i < rotationVectorEvents.size(); i++) {
            jsonRotationVector.put(i, rotationVectorEvents.get(i).toJSONObject());
        }
        jsonEvents.put("rotationVector", jsonRotationVector);

        JSONArray jsonStep = new JSONArray();
        for (int i = 0; i < stepEvents.size(); i++) {
            jsonStep.put(i, stepEvents.get(i).toJSONObject());
        }
        jsonEvents.put("step", jsonStep);

        JSONArray jsonOrientation = new JSONArray();
        for (int i = 0; i < orientationEvents.size(); i++) {
            jsonOrientation.put(i, orientationEvents.get(i).toJSONObject());
        }
        jsonEvents.put("orientation", jsonOrientation);

        JSONArray jsonHeading = new JSONArray();
        for (int i = 0; i < headingEvents.size(); i++) {
            jsonHeading.put(i, headingEvents.get(i).toJSONObject());
        }
        jsonEvents.put("heading", jsonHeading);

        serializedData.put("events", jsonEvents);

        return serializedData;
    }

    @Override
    public String getSaveURL() {
        // The save endpoint does not depend on the id, so it serves new measurements too.
        return UrlFactory.addMeasurementURL();
    }

    @Override
    public String getDeleteURL() {
        // The delete endpoint is built from the id that "_id" supplied.
        return UrlFactory.deleteMeasurementURL(getID());
    }
}
