/*
 * Holds the SDK's process-wide configuration and validation state in static fields, and lets the
 * proximity, positioning and trigger engines be created only when that state allows it. initialize
 * stores the customer, apikey, map id and context in the URL, file-name, event and HTTP helpers.
 * It then rejects devices without Bluetooth Low Energy and chains two asynchronous GET requests: a
 * customer check and, only if that succeeds, a service-list fetch that fills availableServices.
 * The callback reports the outcome of whichever step ends the chain. The create methods read the
 * flags and service list that this chain sets.
 */
package com.dalrovex.sdk;

import android.content.Context;
import android.content.pm.PackageManager;

import com.dalrovex.analytics.AnalyticsService;
import com.dalrovex.android.core.utils.AndroidFileNameFactory;
import com.dalrovex.core.events.EventProviderFactory;
import com.dalrovex.core.exceptions.BluetoothLowEnergyNotSupportedException;
import com.dalrovex.core.exceptions.InvalidApikeyException;
import com.dalrovex.core.exceptions.InvalidCustomerException;
import com.dalrovex.core.exceptions.SDKNotInitializedException;
import com.dalrovex.core.exceptions.ServiceNotAvailableException;
import com.dalrovex.core.http.AsyncHTTPRequest;
import com.dalrovex.core.http.AsyncHTTPRequestListener;
import com.dalrovex.core.http.HTTPRequest;
import com.dalrovex.core.http.HttpUtils;
import com.dalrovex.core.http.UrlFactory;
import com.dalrovex.core.utils.FileNameFactory;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import com.dalrovex.positioning.MovinPositioningEngine;
import com.dalrovex.proximity.MovinProximityEngine;
import com.dalrovex.trigger.MovinTriggerEngine;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class MovinSDK {

	private static Logger logger = LoggerFactory.getLogger(MovinSDK.class);
	/**
	 * Set by init before the BLE check or any request, so it is true even when those later fail;
	 * performChecks then reports the customer or apikey failure instead.
	 */
	private static boolean initialized = false;
	/**
	 * Set only from the response handlers and never reset to false in this class.
	 */
	private static boolean validCustomer = false;
	private static boolean validApikey = false;
	private static String customer;
	private static String apikey;
	private static String mapId;
	private static List<MovinService> availableServices = new ArrayList<MovinService>();

	/**
	 * Passes null as the map id, which init forwards to FileNameFactory.setMapId.
	 */
	public static void initialize(String customer, String apikey, Context context, final MovinSDKCallback callback) {
		initialize(customer, apikey, null, context, callback);
	}
	
	public static void initialize(String customer, String apikey, String mapId, Context context, final MovinSDKCallback callback) {
		// init runs before the BLE check, so the shared helpers are configured even on devices
		// that are then rejected.
		init(customer, apikey, mapId, context);
		
        PackageManager mgr = context.getPackageManager();
        if (!mgr.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            callback.initialized(false, new BluetoothLowEnergyNotSupportedException());
            return;
        }
        
		// Returns at once; the result arrives later through callback from the request listener.
		validateCustomer(callback);
	}
	
	/**
	 * Accepts the customer when the JSON response has success true; a missing success key or an
	 * unparsable body throws inside the try, and that exception becomes the failure passed to the
	 * callback.
	 */
	private static void validateCustomer(final MovinSDKCallback callback) {
		AsyncHTTPRequestListener httpRequestListener = new AsyncHTTPRequestListener() {
			
			@Override
			public void onHTTPResult(String tag, String result) {
				try {
					JSONObject jsonRes = new JSONObject(result);
					if (jsonRes.getBoolean("success")) {
						validCustomer = true;
						
						// The service request is sent only after the customer is accepted, so the
						// two requests never run side by side within one initialize.
						getAvailableServices(callback);
					} else {
						callback.initialized(false, new InvalidCustomerException(customer));
					}
				} catch (Exception ex) {
					logger.debug("Parse customer request error: {}", ex.getLocalizedMessage());
					callback.initialized(false, ex);
				}
			}
			
			@Override
			public void onHTTPError(String tag, Exception exception) {
				logger.debug("Connection error: {}", exception.getLocalizedMessage());
				callback.initialized(false, exception);
			}
		};
		AsyncHTTPRequest validateCustomerRequest = new AsyncHTTPRequest(httpRequestListener, HTTPRequest.HTTPRequestMethod.GET);
		validateCustomerRequest.execute(UrlFactory.customerExistsURL());
	}
	
	/**
	 * Expects a JSON body with success and a services array of names. Names that fromString maps
	 * to UNDEFINED are skipped, e.g. ["Proximity","maps"] adds only PROXIMITY.
	 */
	private static void getAvailableServices(final MovinSDKCallback callback) {
		AsyncHTTPRequestListener httpRequestListener = new AsyncHTTPRequestListener() {

			@Override
			public void onHTTPResult(String tag, String result) {
				try {
					JSONObject jsonRes = new JSONObject(result);
					if (jsonRes.getBoolean("success")) {
						// Set before the services are parsed, so a parse failure below still
						// leaves the apikey marked valid while the callback reports the error.
						validApikey = true;
						
						JSONArray jsonServices = jsonRes.getJSONArray("services");
						for (int i = 0; i < jsonServices.length(); i++) {
							String serviceString = jsonServices.getString(i);
							MovinService service = MovinService.fromString(serviceString);
							if (service != MovinService.UNDEFINED) {
								availableServices.add(service);
								logger.debug("Adding service {}", serviceString);
							}
						}
						
						callback.initialized(true, null);
					} else {
						callback.initialized(false, new InvalidApikeyException(apikey));
					}
				} catch (Exception ex) {
					logger.debug("Parse available services request error: {}", ex.getLocalizedMessage());
					callback.initialized(false, ex);
				}
			}

			@Override
			public void onHTTPError(String tag, Exception exception) {
				logger.debug("Connection error: {}", exception.getLocalizedMessage());
				callback.initialized(false, exception);
			}
		};
		AsyncHTTPRequest getAvailableServicesRequest = new AsyncHTTPRequest(httpRequestListener, HTTPRequest.HTTPRequestMethod.GET);
		getAvailableServicesRequest.execute(UrlFactory.getAvailableServicesURL());
	}
	
	/**
	 * Copies the settings into the shared static factories that build request URLs and file names
	 * and need the Android context; it does not reset the validation flags or the service list.
	 */
	private static void init(String customer, String apikey, String mapId, Context context) {
		MovinSDK.initialized = true;
		MovinSDK.customer = customer;
		MovinSDK.apikey = apikey;
		MovinSDK.mapId = mapId;
		
		UrlFactory.setCustomer(customer);
		UrlFactory.setApikey(apikey);
		
		FileNameFactory.setCustomerName(customer);
		FileNameFactory.setMapId(mapId);
		
		EventProviderFactory.setContext(context);
		HttpUtils.setContext(context);
		AndroidFileNameFactory.setContext(context);
	}
	
	/**
	 * performChecks throws before any engine is built if initialization, customer, apikey or the
	 * service grant is missing.
	 */
	public static MovinProximityEngine createProximityEngine() throws InvalidApikeyException, InvalidCustomerException, SDKNotInitializedException, ServiceNotAvailableException, Exception {
		performChecks(MovinService.PROXIMITY);
		return new MovinProximityEngine();
	}
	
	public static MovinPositioningEngine createPositioningEngine() throws InvalidApikeyException, InvalidCustomerException, SDKNotInitializedException, ServiceNotAvailableException, Exception {
		performChecks(MovinService.POSITIONING);
		MovinPositioningEngine engine = new MovinPositioningEngine();
		// Analytics uploads the positions of every engine while it is switched on.
		AnalyticsService analyticsService = AnalyticsService.getInstance();
		if (analyticsService != null) {
			engine.addPositioningListener(analyticsService);
		}
		return engine;
	}
	
	/**
	 * The trigger engine builds its own proximity engine internally, so only TRIGGER is checked
	 * here, not PROXIMITY.
	 */
	public static MovinTriggerEngine createTriggerEngine() throws InvalidApikeyException, InvalidCustomerException, SDKNotInitializedException, ServiceNotAvailableException, Exception {
		performChecks(MovinService.TRIGGER);
		return new MovinTriggerEngine();
	}
	
	/**
	 * The checks run in a fixed order, so the first unmet condition decides the exception; e.g.
	 * after a failed BLE check, initialized is true but validCustomer is false, which gives
	 * InvalidCustomerException.
	 */
	private static void performChecks(MovinService service) throws InvalidApikeyException, InvalidCustomerException, SDKNotInitializedException, ServiceNotAvailableException {
		if (!initialized) {
			throw new SDKNotInitializedException();
		}
		
		if (!validCustomer) {
			throw new InvalidCustomerException(customer);
		}
		
		if (!validApikey) {
			throw new InvalidApikeyException(apikey);
		}
		
		if (!availableServices.contains(service)) {
			throw new ServiceNotAvailableException(service.toString());
		}
	}
	
	/**
	 * Maps service names from the server to constants; TURN_BY_TURN can be parsed, but no create
	 * method here checks it.
	 */
	private static enum MovinService {
		PROXIMITY("proximity"),
		TRIGGER("trigger"),
		TURN_BY_TURN("turnbyturn"),
		POSITIONING("positioning"),
		UNDEFINED("undefined");
		
		private final String service;
		
		private MovinService(String value) {
			service = value;
		}
		
		/**
		 * Overloads Object.equals rather than overriding it. It compares the stored name with
		 * value case-insensitively under the English locale, so the result does not depend on the
		 * device locale; a null value throws NullPointerException.
		 */
		public boolean equals(String value) {
			if (service.toLowerCase(Locale.ENGLISH).equals(value.toLowerCase(Locale.ENGLISH))) {
				return true;
			}
			
			return false;
		}
		
		/**
		 * Scans every constant, UNDEFINED included, so "undefined" and any unmatched name both
		 * give UNDEFINED.
		 */
		public static MovinService fromString(String value) {
			for (MovinService curService : MovinService.values()) {
				if (curService.equals(value)) {
					return curService;
				}
			}
			
			return UNDEFINED;
		}
	}
}
