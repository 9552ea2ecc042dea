package com.dalrovex.core.events;

import android.content.Context;

import com.dalrovex.core.events.beacondistance.BeaconDistanceCalculator;
import com.dalrovex.core.events.filter.FilteredEventProvider;
import com.dalrovex.core.events.heading.HeadingCalculator;
import com.dalrovex.core.events.orientation.OrientationCalculator;
import com.dalrovex.core.events.step.StepDetector;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Keeps one provider per event type in static caches. Derived providers are built on cached lower
 * ones, for example HEADING on ORIENTATION on ROTATION_VECTOR, so they share one source.
 */
public abstract class EventProviderFactory {

    private static final Logger logger = LoggerFactory.getLogger(EventProviderFactory.class);

    /**
     * Static and shared by all factory instances; it must be set before requesting the Android
     * providers that need it.
     */
    protected static Context context = null;
    private static EventProviderFactory instance;
    /**
     * Raw and filtered providers are cached separately, so the filtered BLUETOOTH provider wraps
     * the raw one instead of replacing it.
     */
    private static ConcurrentMap<EventType, EventProvider> eventProviders = new ConcurrentHashMap<>();
    private static ConcurrentMap<EventType, EventProvider> filteredEventProviders = new ConcurrentHashMap<>();

    /**
     * Set context. Need to set this before calling getEventProvider.
     * @param context Context
     */
    public static void setContext(Context context) {
        EventProviderFactory.context = context;
    }

    public static Context getContext() { return context; }

    protected EventProviderFactory() {
    }

    /**
     * Providers already cached stay in use after a new instance is set; only types created later
     * come from it.
     */
    public static void setInstance(EventProviderFactory _instance) {
        instance = _instance;
    }

    /**
     * @param type Type of EventProvider to get
     * @return EventProvider for specified type
     */
    public static EventProvider getEventProvider(EventType type) throws Exception {
        // Set default instance if not set
        if (instance == null) {
            instance = new AndroidEventProviderFactory();
        }
        // A null type throws NullPointerException, since ConcurrentHashMap rejects null keys. If
        // creation throws, nothing is cached and the next call tries again, for example once the
        // context is set.
        if (eventProviders.containsKey(type)) {
            return eventProviders.get(type);
        }
        EventProvider sensor = instance._getEventProvider(type);
        eventProviders.put(type, sensor);
        return sensor;
    }

    /**
     * Creates new instance, does not check if already exists
     * @param type Type of EventProvider to get
     * @return EventProvider for specified type
     */
    protected EventProvider _getEventProvider(EventType type) throws Exception {
        switch (type) {
            // Native objects
            case ACCELEROMETER:
            case ROTATION_VECTOR:
            case MAGNETIC_FIELD:
            case BLUETOOTH:
            case WIFI:
                throw new RuntimeException("Native events should be implemented platform dependent (accel, magnetic, rotation vector, bluetooth, wifi)");
            // Custom
            case STEP: return getStepDetector();
            case ORIENTATION: return getOrientationCalculator();
            case HEADING: return getHeadingCalculator();
            case BEACON_DISTANCE: return getBeaconDistanceCalculator();
        }
        // Reached for any type not listed in the switch.
        throw new Exception("Event type " + type.toString() + " not supported in getEventProvider");
    }

    /**
     * @param type Type of EventProvider to get
     * @return EventProvider for specified type
     */
    public static EventProvider getFilteredEventProvider(EventType type) throws Exception {
        // Set default instance if not set
        if (instance == null) {
            instance = new AndroidEventProviderFactory();
        }
        if (filteredEventProviders.containsKey(type)) {
            return filteredEventProviders.get(type);
        }
        EventProvider sensor = instance._getFilteredEventProvider(type);
        filteredEventProviders.put(type, sensor);
        return sensor;
    }

    /**
     * @param type Type of EventProvider to get
     * @return EventProvider for specified type
     */
    protected EventProvider _getFilteredEventProvider(EventType type) throws Exception {
        // Set default instance if not set
        if (instance == null) {
            instance = new AndroidEventProviderFactory();
        }
        switch (type) {
            // Called on the installed instance so that its overrides apply.
            case BLUETOOTH: return instance.getFilteredBluetoothScanner();
            case BEACON_DISTANCE: return instance.getFilteredDistanceCalculator();
        }
        throw new Exception("Filtered event provider not defined for type " + type.toString());
    }

    protected EventProvider getFilteredDistanceCalculator() throws Exception {
        // Built on the filtered Bluetooth provider, so it is a separate calculator from the raw
        // BEACON_DISTANCE one. Its distances come once per filtered Bluetooth tick (1000 ms), so
        // the maximum age spans two ticks; a beacon is dropped only when it really stops.
        EventProvider rawDistanceCalculator = new BeaconDistanceCalculator(getFilteredEventProvider(EventType.BLUETOOTH));
        return new FilteredEventProvider(rawDistanceCalculator,
                10.0, 1.0, 0.0, Double.MIN_VALUE, Double.MAX_VALUE,
                2000, 500);
    }

    protected EventProvider getFilteredBluetoothScanner() throws Exception {
        // Wraps the cached raw Bluetooth provider, so the raw and filtered providers share one
        // scanner.
        return new FilteredEventProvider(getEventProvider(EventType.BLUETOOTH),
                20.0, 0.05, 0.0, -110.0, Double.MAX_VALUE,
                3000, 1000);
    }

    protected BeaconDistanceCalculator getBeaconDistanceCalculator() throws Exception {
        return new BeaconDistanceCalculator(getEventProvider(EventType.BLUETOOTH));
    }

    /**
     * @return HeadingCalculator instance
     */
    protected HeadingCalculator getHeadingCalculator() throws Exception {
        return new HeadingCalculator(getEventProvider(EventType.ORIENTATION));
    }

    /**
     * @return OrientationCalculator instance
     */
    protected OrientationCalculator getOrientationCalculator() throws Exception {
        return new OrientationCalculator(getEventProvider(EventType.ROTATION_VECTOR));
    }

    /**
     * @return StepDetector instance
     */
    protected EventProvider getStepDetector() throws Exception {
        return new StepDetector(getEventProvider(EventType.ACCELEROMETER));
    }
}
