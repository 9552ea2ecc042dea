/*
 * Holds one process-wide implementation that reports the OS version and device model; setInstance
 * can swap it, otherwise getInstance lazily creates the Android variant.
 */
package com.dalrovex.core.utils;

import android.content.Context;

import com.dalrovex.android.core.utils.AndroidDeviceInfo;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class DeviceInfo {
    private static Logger logger = LoggerFactory.getLogger(DeviceInfo.class);

    protected static Context context = null;

    private static DeviceInfo instance;

    /**
     * Passing null makes the next getInstance build a fresh AndroidDeviceInfo.
     */
    public static void setInstance(DeviceInfo deviceInfo) {
        instance = deviceInfo;
    }

    public static DeviceInfo getInstance() {
        if (instance == null) {
            instance = new AndroidDeviceInfo();
        }

        return instance;
    }

    public abstract String getOSVersion();

    public abstract String getDeviceModel();

}
