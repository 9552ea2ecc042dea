package com.dalrovex.analytics;

import com.dalrovex.core.data.measurement.FloorPosition;
import com.dalrovex.core.http.AsyncHTTPRequest;
import com.dalrovex.core.http.AsyncHTTPRequestListener;
import com.dalrovex.core.http.HTTPRequest;
import com.dalrovex.core.http.UrlFactory;
import com.dalrovex.core.utils.DeviceInfo;
import com.dalrovex.core.utils.FileNameFactory;
import com.dalrovex.core.utils.TimingProvider;
import com.dalrovex.core.utils.Utils;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import com.dalrovex.positioning.MovinPositioningListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;

/**
 * Reports positions to the server under a device ID the server issues. At most one upload runs at
 * a time, and after each response the next one waits about 10 seconds.
 */
public class AnalyticsService implements MovinPositioningListener {
    private static Logger logger = LoggerFactory.getLogger(AnalyticsService.class);

    private static AnalyticsService instance = null;

    /**
     * If true then we will initiate analytics data
     */
    private static boolean state = false;


    /**
     * Gets an instance to the Analytics manager. Returns null if state == false or if we haven't
     * setup the filename factory.
     *
     * @return Analytics Service which can be used to create uniq IDs for this device.
     */
    public static AnalyticsService getInstance() {
        // Check if movin_analytics is activated
        if (!state) {
            // While disabled, callers get null and no background lookup is started.
            return null;
        }

        // FileNameFactory.getInstance throws, rather than returning null, when the customer name
        // or map ID is unset. Null here only means the factory instance could not be built.
        if (FileNameFactory.getInstance() == null) {
            return null;
        }

        // The first successful call starts the ID lookup. Later calls reuse this object until
        // setState(false) clears it.
        if (instance == null) {
            instance = new AnalyticsService();
        }

        return instance;
    }

    /**
     * Sets the state of the AnalyticsService
     *
     * @param state Set to true or false depending on if one wants to use the analytics service or not.
     */
    public static void setState(boolean state) {
        AnalyticsService.state = state;

        // Dropping the instance means re-enabling builds a new one and repeats the whole server
        // lookup.
        if (!state) {
            instance = null;
        }
    }

    private String analyticsID = null;
    private Exception analyticsException = null;
    private boolean initialized = false;

    /**
     * Holds callbacks waiting for the ID. It becomes null after setInitialized, and from then on
     * getAnalyticsId answers directly and never touches it.
     */
    private List<GetAnalyticsIdCallback> callbacks = new ArrayList<GetAnalyticsIdCallback>();

    /**
     * Hidden constructor, tries to use the existing analytics id or creates a new id
     */
    private AnalyticsService() {
        // The HTTP calls block, so the lookup runs off the caller's thread. Pending callbacks are
        // invoked on this background thread.
        Thread thread = new Thread() {
            public void run() {
                if (!useExistingAnalyticsFile()) {
                    createNewAnalyticsId();
                }
            }
        };
        thread.start();
    }

    /**
     * Checks if there is an existing analytics id file. By chance it also checks on the server
     * that the asset still exists.
     *
     * @return Returns true if it uses an existing unique ID (to be check to the server).
     */
    private boolean useExistingAnalyticsFile() {
        // Returns false for a missing file, a server answer without success, or any exception.
        // Each of these makes the caller request a fresh ID.
        String assetID = null;
        File analyticsFile = new File(FileNameFactory.getInstance().getAnalyticsIDFileName());

        if (analyticsFile.exists()) {
            try {
                // Ask server if this still exists there, otherwise a new ID will be created
                assetID = Utils.getStringFromFile(analyticsFile);
                HTTPRequest validateIdOnServer = new HTTPRequest(HTTPRequest.HTTPRequestMethod.GET);

                String serverResponse = validateIdOnServer.execute(UrlFactory.getAssetURL(assetID));
                JSONObject json = new JSONObject(serverResponse);
                boolean success = json.getBoolean("success");
                if (success) {
                    // Only an ID the server confirms finishes initialization on this path.
                    setInitialized(assetID, null);
                    return true;
                } else {
                    return false;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                logger.error("Exception in useExistingAnalyticsFile: {}", ex.getLocalizedMessage());
                // If we couldn't test the existing ID, then lets just recreate it.
                return false;
            }
        } else {
            return false;
        }

    }

    /**
     * Sends OS version and device model and expects JSON with "success" and "id". On success the
     * ID replaces the local file's content before being reported. A failed answer is reported as
     * an exception whose message is the raw response.
     */
    private void createNewAnalyticsId() {
        try {

            HTTPRequest createNewIdRequest = new HTTPRequest(HTTPRequest.HTTPRequestMethod.POST);
            String postData = UrlFactory.createAssetPostData(DeviceInfo.getInstance().getOSVersion(), DeviceInfo.getInstance().getDeviceModel());
            createNewIdRequest.setPostData(postData);
            String serverResponse = createNewIdRequest.execute(UrlFactory.createAssetURL());
            JSONObject json = new JSONObject(serverResponse);
            boolean success = json.getBoolean("success");
            if (success) {
                String assetId = json.getString("id");

                // Now save the received analytics id to a local file
                File analyticsFile = new File(FileNameFactory.getInstance().getAnalyticsIDFileName());
                // Make sure the folders exists
                analyticsFile.getParentFile().mkdirs();
                // Recreate the file
                analyticsFile.delete();
                // Deleting first means the file holds only the new ID, with no leftover text from
                // an older one.
                analyticsFile.createNewFile();

                // Write content to the file
                OutputStreamWriter outputStream = new OutputStreamWriter(new FileOutputStream(analyticsFile));
                outputStream.write(assetId);
                outputStream.close();

                setInitialized(assetId, null);
            } else {
                setInitialized(null, new Exception(serverResponse));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            logger.error("Error creating new analytics id: " + ex.getLocalizedMessage(), ex);
            setInitialized(null, ex);
        }
    }

    /**
     * Each lookup ends here exactly once, with either an ID or an exception. Both fields are
     * stored before initialized is set, so readers that see the flag also see the result.
     */
    private synchronized void setInitialized(String assetID, Exception ex) {
        analyticsID = assetID;
        analyticsException = ex;
        initialized = true;
        if (ex == null) {
            logger.info("Initialized the Analytics Service without an error");
        } else {
            logger.info("Initialized the Analytics Service with error: {}", ex.getLocalizedMessage());
        }

        // Now call all callbacks with the result
        for (GetAnalyticsIdCallback cb : callbacks) {
            cb.analyticsId(assetID, ex);
        }
        callbacks = null;
    }

    /**
     * Get the analytics id from the service
     *
     * @param cb - Callback with the result
     */
    public synchronized void getAnalyticsId(GetAnalyticsIdCallback cb) {
        // Once initialized, the callback runs at once on the caller's thread. Otherwise it is
        // queued until setInitialized.
        if (initialized) {
            cb.analyticsId(analyticsID, analyticsException);
        } else {
            callbacks.add(cb);
        }
    }


    /**
     * SERVER COMMUNICATION
     */
    private boolean isServerCommunicating = false;
    /**
     * Zero lets the first eligible position upload immediately.
     */
    private long nextUploadTimestamp = 0;
    private void uploadToServer(FloorPosition position) {

        AsyncHTTPRequestListener asyncListener = new AsyncHTTPRequestListener() {
            @Override
            public void onHTTPResult(String id, String resultText) {
				// Success and error both push the next upload 10000 time units past the response
				// and clear the busy flag. For example, a reply at 5000 blocks uploads until
				// 15000.
				nextUploadTimestamp = TimingProvider.getInstance().getTime() + 10000;
                isServerCommunicating = false;
            }

            @Override
            public void onHTTPError(String id, Exception ex) {
                ex.printStackTrace();
                logger.error("Upload analytics to server error: {}", ex.getLocalizedMessage());
				// Same back-off as on success, so a failing server is retried no faster than a
				// working one.
				nextUploadTimestamp = TimingProvider.getInstance().getTime() + 10000;
                isServerCommunicating = false;
            }

        };

        AsyncHTTPRequest uploadRequest = new AsyncHTTPRequest(asyncListener, HTTPRequest.HTTPRequestMethod.POST, "");
        // Each upload carries the device ID together with the position.
        String postData = UrlFactory.addAssetPositionPostData(analyticsID, position);
        uploadRequest.setPostData(postData);
        uploadRequest.execute(UrlFactory.addAssetPositionURL());
    }

    @Override
    public void updatedPosition(FloorPosition position) {
        // We don't have our unique ID to upload to the server, skip posting position
        if (!initialized || analyticsID == null) {
            return;
        }

        // We are busy uploading data, let's skip this position
        if (isServerCommunicating) {
            return;
        }

        long currentTime = TimingProvider.getInstance().getTime();

        // Is the upload time expired (we upload at most once every 10 seconds)
        if (currentTime >= nextUploadTimestamp) {
            // The flag is set before the request starts, so positions arriving during the upload
            // are dropped rather than queued.
            isServerCommunicating = true;
            uploadToServer(position);
        }
    }

    @Override
    public void lostConnection() {
        // Nothing to do
    }

    @Override
    public void unknownLocation() {
        // Nothing to do
    }

}
