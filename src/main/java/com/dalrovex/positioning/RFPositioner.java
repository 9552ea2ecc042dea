package com.dalrovex.positioning;

import com.dalrovex.core.data.beacon.Beacon;
import com.dalrovex.core.data.measurement.AccessPoint;
import com.dalrovex.core.data.measurement.FloorPosition;
import com.dalrovex.core.events.Event;
import com.dalrovex.core.events.EventListener;
import com.dalrovex.core.events.EventProvider;
import com.dalrovex.core.events.EventProviderFactory;
import com.dalrovex.core.events.EventType;
import com.dalrovex.core.events.filter.FilteredEventProvider;
import com.dalrovex.core.http.AsyncHTTPRequest;
import com.dalrovex.core.http.AsyncHTTPRequestListener;
import com.dalrovex.core.http.HTTPRequest;
import com.dalrovex.core.http.UrlFactory;
import com.dalrovex.core.utils.TimingProvider;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimerTask;

/**
 * Calculates a high-level position based on the results of measurements interpreted by the server.
 * Sends records from the measurement device to the server, so positioning is only possible as long
 * as the phone has sufficient contact with the server.
 */
public class RFPositioner implements EventListener
{
    /**
     * A logger
     */
    private final static Logger logger = LoggerFactory.getLogger(RFPositioner.class); 
    
	/**
	 * List of event listeners
	 */
	private List<RFPositionerListener> eventListeners;
	
	/**
	 * Whether this is running
	 */
	private boolean started = false;
	
	/**
	 * Measurements since last radio post request
	 */
    private List<Event> mostRecentWifiEvents, mostRecentBluetoothEvents;
    
    /**
     * For timeouts
     */
    private TimerTask unknownLocationTask;
    
    /**
     * Bluetooth scanner
     */
	protected EventProvider bluetoothScanner;
	
    /**
     * If a request from the server is in progress
     */
    private boolean isServerCommunicating = false;
    
    /**
     * If the connection to the server was lost
     */
    private boolean lostConnection = false;
    
    /**
     * Time stamp for last connection with server
     */
    private long lastConnectionTimestamp;
    
    /**
     * How long we should wait for an answer from the server before we consider the connection lost
     */
    private static final int TIME_FOR_LOST_CONNECTION = 10 * 1000;
    
    /**
     * If the location could not be established
     */
    private boolean unknownLocation = false;
    
    /**
     * How long we should wait for location queries before we consider the location lost
     */
    private static final int TIME_FOR_UNKNOWN_LOCATION = 5 * 1000;

    /**
     * Time stamp for last successful position location query
     */
    private long lastLocationTimestamp;

    /**
     * Consecutive counter for new floor
     */
    private int newFloorCounter = 0;

    /**
     * New floor number
     */
    private double newFloor = 0;

    /**
     * We require 3 consecutive events of a new floor number before accepting it
     */
    private static final int CONSECUTIVE_NEW_FLOOR_COUNT = 3;
    
    /**
     * Current position smoothing strategy
     */
    private PositionSmoother smoother;
	
    public RFPositioner () throws Exception
	{
        eventListeners = new ArrayList<RFPositionerListener>();

        // Start bluetooth sensor
        bluetoothScanner = EventProviderFactory.getFilteredEventProvider(EventType.BLUETOOTH);

        // Only get BT events once per second
        ((FilteredEventProvider) bluetoothScanner).setCallbackInterval(1000);
	}
    
    /**
     * Sets the position smoothing strategy.
     * @param smoother Position smoothing strategy
     */
    public void setPositionSmoother (PositionSmoother smoother)
    {
    	this.smoother = smoother;
    }
    
    /**
     * Add a listener for position events.
     * @param listener Listener for position events.
     */
	public void addEventListener(RFPositionerListener listener)
	{
		eventListeners.add(listener);
	}

	/**
	 * Remove a listener for position events.
	 * @param listener Listener to remove.
	 */
	public void removeEventListener(RFPositionerListener listener)
	{
		eventListeners.remove(listener);
	}
	
	/**
	 * Publishes positioning data to listeners.
	 * @param floorPosition Data to publish.
	 */
	private void callEventListenersWithFloorPosition (FloorPosition floorPosition)
    {
    	for (RFPositionerListener listener : eventListeners)
    	{
    		listener.onPosition(floorPosition);
    	}
    	
    }
	
    /**
     * Status update on connection lost.
     */
	private void callEventListenersWithLostConnection()
    {
    	for (RFPositionerListener listener : eventListeners)
    	{
    		listener.lostConnection();
    	}
    }
	
    /**
     * Status update on unknown location.
     */
	private void callEventListenersWithUnknownLocation()
    {
    	for (RFPositionerListener listener : eventListeners)
    	{
    		listener.unknownLocation();
    	}
    }
	
    /**
     * Starts requesting position data.
     */
	public void start ()
	{
		// Repeated calls to start() do nothing while already running.
		if (started)
			return;
		
		started = true;
		
	    lostConnection = false;
	    // Both timestamps restart at start(), so each timeout is measured from start rather than
	    // from an earlier run.
	    lastConnectionTimestamp = TimingProvider.getInstance().getTime();
	    
		// Reset unknown location state
		unknownLocation = false;
        lastLocationTimestamp = TimingProvider.getInstance().getTime();
	    
        // Start unknown location timer
	    createUnknownLocationTask();        
	    TimingProvider.getInstance().setTimeout(TIME_FOR_UNKNOWN_LOCATION, unknownLocationTask);
	    
	    // Start collecting RSSI measurements
		bluetoothScanner.start(this);
	}
	
	/**
	 * Stops requesting position data.
	 */
	public void stop ()
	{
		if (!started)
			return;
		
		started = false;
		
    	// The pending timeout is cancelled. A task that fires anyway is ignored by the started
    	// check in its callback.
    	if (unknownLocationTask != null)
    	{
            TimingProvider.getInstance().unsetTimerTask(unknownLocationTask);
            unknownLocationTask = null;
    	}
		
		bluetoothScanner.stop(this);
	}
	
	/**
	 * Creates (or recreates) unknown location timer task.
	 */
    private void createUnknownLocationTask ()
    {
        // A new task is built for every timeout, because a java.util.TimerTask that has been
        // scheduled on a Timer cannot be scheduled again.
        unknownLocationTask = new TimerTask()
        {
            /**
             * Callback on finished timer
             */
            @Override
            public void run ()
            {
                unknownLocationTimerFinished();
            }
        };
    }

    /**
     * Callback on timer finished
     */
    private void unknownLocationTimerFinished ()
    {
    	// Timer fired after stop
    	if (!started)
    		return;
    	
    	// Require a new timer
    	createUnknownLocationTask();
    	
    	// If we're already in unknown location, just ignore this
        if (unknownLocation || lostConnection)
        {
        	// The timer keeps polling every 5 s so that the check resumes once a successful
        	// response resets these flags.
        	TimingProvider.getInstance().setTimeout(TIME_FOR_UNKNOWN_LOCATION, unknownLocationTask);
            return;
        }
		
        // Discover if we should now change to unknown location
		long currentTime = TimingProvider.getInstance().getTime();
		int diff = (int) (currentTime - lastLocationTimestamp);
		if (diff >= TIME_FOR_UNKNOWN_LOCATION)
		{
			unknownLocation = true;
            callEventListenersWithUnknownLocation();
            // Listeners hear about an unknown location once. Later runs take the branch above
            // until a successful response clears the flag.
            TimingProvider.getInstance().setTimeout(TIME_FOR_UNKNOWN_LOCATION, unknownLocationTask);
		}
		else
		{
			// The check runs again when the 5 s window would end. For example, with the last
			// location 2000 ms ago, it waits 3000 ms.
			int timeToWait = TIME_FOR_UNKNOWN_LOCATION - diff;
			TimingProvider.getInstance().setTimeout(timeToWait, unknownLocationTask);
		}
    }
    
	@Override
	public void onEvent(List<Event> events)
	{
		// Store most recent WIFI or BLUETOOTH event list
        if (events.size() > 0 && events.get(0).type == EventType.BLUETOOTH)
        {
        	this.mostRecentBluetoothEvents = events;
        }
        else if (events.size() > 0 && events.get(0).type == EventType.WIFI)
        {
        	this.mostRecentWifiEvents = events;
        }
        
        // Break if we don't have WIFI or BLUETOOTH measurements
        if ((mostRecentWifiEvents == null || mostRecentWifiEvents.size() == 0) && (mostRecentBluetoothEvents == null || mostRecentBluetoothEvents.size() == 0))
        {
           	return;
        }
        
        // Break if we're currently waiting for a server response
        if (isServerCommunicating)
        {
            return;
        }
        
        // Only one position request is in flight at a time. Events that arrive before this flag is
        // cleared in either callback, or in the catch below, only replace the stored lists and
        // send nothing.
        isServerCommunicating = true;
        
        AsyncHTTPRequest request = new AsyncHTTPRequest(new AsyncHTTPRequestListener()
        {
			@Override
			public void onHTTPResult(String tag, String result)
			{
	            // We did have connection to server
	            lostConnection = false;
	            // Any HTTP result counts as contact with the server, even one whose body fails to
	            // parse below.
	            lastConnectionTimestamp = TimingProvider.getInstance().getTime();
				
	            try
	            {
					JSONObject responseData = new JSONObject(result);
					// An unsuccessful answer still counts as contact with the server, but it does
					// not refresh the location timestamp, so the unknown-location timeout can
					// still fire.
					if (responseData.getBoolean("success"))
					{
						// The server determined a position
			            unknownLocation = false;
			            lastLocationTimestamp = TimingProvider.getInstance().getTime();
	                    
						processSuccessfulPositionRequest(responseData);
					}
					else
					{
						// The server could not determine a position
						logger.debug("Unsuccessful position request: {}", responseData.getString("message"));
					}
				}
	            catch (Exception ex)
	            {
					logger.info(ex.getLocalizedMessage());
					ex.printStackTrace();
					
					// Log at most the first 400 characters of the response
					char[] chars = result.toCharArray();
					String res = "";
					
					// At most 400 characters of the unparsable response are logged.
					for (int i = 0; i < chars.length && i < 400; i++)
					{
						res += chars[i];
					}
					
					logger.info(res);
				}
	            
	            // This is reached on both the parsed and the failed path, so a bad response never
	            // blocks later requests.
	            isServerCommunicating = false;
			}

			@Override
			public void onHTTPError(String tag, Exception exception)
			{
                // Errors within 10 s of the last HTTP result are only logged. The lost-connection
                // callback fires once, and onHTTPResult clears the flag again.
                if (!lostConnection && (int) (TimingProvider.getInstance().getTime() - lastConnectionTimestamp) > TIME_FOR_LOST_CONNECTION)
                {
                    lostConnection = true;
                    callEventListenersWithLostConnection();
                }

                logger.debug("HTTP error: {}", exception.getLocalizedMessage());
                
                exception.printStackTrace();
                
                isServerCommunicating = false;
			}
        	
        }, HTTPRequest.HTTPRequestMethod.POST);
        
		try
		{
			JSONObject requestData = new JSONObject();
			
			JSONArray bleScanResults = new JSONArray();
			if (mostRecentBluetoothEvents != null)
			{
				for (Event event : mostRecentBluetoothEvents)
				{
					// Events in the list that are not of this type are skipped.
					if (event.type == EventType.BLUETOOTH)
					{
						bleScanResults.put(createBluetoothScanRecord(event));
					}
				}
			}
			
			requestData.put("bluetoothScanResults", bleScanResults);

            JSONArray wifiScanResults = new JSONArray();
            if (mostRecentWifiEvents != null)
            {
                for (Event event : mostRecentWifiEvents)
                {
                    if (event.type == EventType.WIFI)
                    {
                    	wifiScanResults.put(createWifiScanRecord(event));
                    }
                }
            }
            
            requestData.put("wifiScanResults", wifiScanResults);
            
            // Clear previous WIFI and BLUETOOTH events only when we actually post them to the server
            mostRecentBluetoothEvents = null;
            mostRecentWifiEvents = null;
            
            // The smoothed position, when there is one, is sent with the scans.
            if (smoother != null && smoother.getCurrentPosition() != null)
            {
                requestData.put("currentPosition", smoother.getCurrentPosition().toJSONObject());
            }
            
			String postData = requestData.toString();
			request.setPostData(postData);
			
			String url = UrlFactory.getPositionURL();
			logger.info(url);
			request.execute(url);
		}
		catch (Exception ex)
		{
			logger.debug("Exception creating positioning request: {}", ex.getLocalizedMessage());

            // The flag is cleared so the next scan event can try again.
            isServerCommunicating = false;
			return;
		}
	}
	
	/**
	 * Called on a successful position request.
	 * @param responseData Data received as result from request.
	 */
    protected void processSuccessfulPositionRequest(JSONObject responseData) throws JSONException
    {
		// Create FloorPosition
		FloorPosition position = new FloorPosition(responseData.getJSONObject("position"));
		
		if (smoother != null)
		{
	        FloorPosition currentPosition = smoother.getCurrentPosition();
	        
	        if (currentPosition != null)
	        {
	            if (currentPosition.floor != position.floor)
	            {
	                // A floor change is accepted only on the third consecutive response naming that
	                // floor. For example, with the current floor 0 and responses giving floor 1, 1, 1,
	                // the first two are reported as floor 0 and the third as floor 1. A response
	                // naming yet another floor restarts the count at 1, one naming the current
	                // floor at 0.
	                if (position.floor != newFloor)
	                {
	                    newFloor = position.floor;
	                    newFloorCounter = 0;
	                }
	                
	                newFloorCounter++;
	    
	                if (newFloorCounter < CONSECUTIVE_NEW_FLOOR_COUNT)
	                    position.floor = currentPosition.floor;
	            }
	            else
	            {
	                newFloorCounter = 0;
	            }
	        }
		}
		
		// Notify listeners
		callEventListenersWithFloorPosition(position);
    }
    
	/**
	 * Creates a JSON object describing a WIFI measurement.
	 * @param event Filtered event
	 * @return JSON object describing a WIFI measurement.
	 */
	private JSONObject createWifiScanRecord (Event event) throws Exception
	{
	    AccessPoint ap = (AccessPoint) event.sender.getSender();
	    
	    JSONObject scanRecord = new JSONObject();
	    
	    scanRecord.put("bssid", ap.getBSSID());
	    scanRecord.put("rssi", event.values[0]);
	        
	    return scanRecord;
	}

	/**
	 * Creates a JSON object describing a BLUETOOTH measurement.
	 * @param event Filtered event
	 * @return JSON object describing a BLUETOOTH measurement.
	 */
	private JSONObject createBluetoothScanRecord (Event event) throws Exception
	{
	    Beacon beacon = (Beacon) event.sender.getSender();
	    
	    JSONObject id = new JSONObject();
	    
	    // Locale.ENGLISH keeps the lower-casing independent of the device locale; in a Turkish
	    // locale, for example, "I" would not become "i".
	    id.put("uuid", beacon.getUUID().toString().toLowerCase(Locale.ENGLISH));
	    id.put("major", beacon.getMajor());
	    id.put("minor", beacon.getMinor());
	    
	    JSONObject scanRecord = new JSONObject();
	    scanRecord.put("id", id);
	    scanRecord.put("rssi", event.values[0]);
	    
	    // The battery level is included only for beacons that provided a scan response.
	    if (beacon.hasScanResponse())
	    {
	    	scanRecord.put("battery", beacon.getBatteryLevel());
	    }
	    
		return scanRecord;
	}
}
