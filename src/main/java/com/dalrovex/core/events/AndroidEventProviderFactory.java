/*
 * Supplies Android implementations for the native event types (Wi-Fi, Bluetooth and the three
 * motion sensors) and hands every other type to the base factory's calculators. The base
 * getEventProvider caches each result per type, and this class also shares one BeaconScanner and
 * one AndroidSensor in static fields. Wi-Fi and sensor providers need the static context set
 * first.
 */
package com.dalrovex.core.events;

import com.dalrovex.core.events.bluetooth.BeaconScanner;
import com.dalrovex.core.events.sensor.AndroidSensor;
import com.dalrovex.core.events.wifi.WifiScanner;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AndroidEventProviderFactory extends EventProviderFactory {

    private static final Logger logger = LoggerFactory.getLogger(AndroidEventProviderFactory.class);

    private static BeaconScanner beaconScanner = null;
    /**
     * One AndroidSensor serves ACCELEROMETER, ROTATION_VECTOR and MAGNETIC_FIELD alike.
     */
    private static AndroidSensor androidSensor = null;

    @Override
    protected EventProvider _getEventProvider(EventType type) throws Exception {
        switch(type) {
            // A new WifiScanner is built on each call; the base getEventProvider's per-type cache
            // keeps repeat requests on one instance.
            case WIFI: return getWifiScanner();
            case BLUETOOTH: return getBeaconScanner();
            case ACCELEROMETER:
            case ROTATION_VECTOR:
            case MAGNETIC_FIELD:
                return getAndroidSensor();
            default:
                return super._getEventProvider(type);
        }
    }

    // Android specific event providers
    protected EventProvider getWifiScanner() throws Exception {
        // Logs, then throws, so callers learn that setContext must be called before requesting
        // these types.
        if (context == null) {
            logger.error("Context is null, context needs to be set before the EventProviderFactory can return android specific event providers");
            throw new Exception("Context is null, context needs to be set before the EventProviderFactory can return android specific event providers");
        }
        return new WifiScanner(context);
    }
    protected EventProvider getBeaconScanner() throws Exception {
        // a single shared beacon scanner instance
        if (beaconScanner == null) beaconScanner = new BeaconScanner();
        return beaconScanner;
    }
    protected EventProvider getAndroidSensor() throws Exception {
        if (context == null) {
            logger.error("Context is null, context needs to be set before the EventProviderFactory can return android specific event providers");
            throw new Exception("Context is null, context needs to be set before the EventProviderFactory can return android specific event providers");
        }
        // Created on first use; later calls for any of the three sensor types return this same
        // instance.
        if (androidSensor == null) androidSensor = new AndroidSensor(context);
        return androidSensor;
    }
}
