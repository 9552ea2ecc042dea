/*
 * Reports the Android release string and a manufacturer-model pair through the DeviceInfo
 * interface.
 */
package com.dalrovex.android.core.utils;

import com.dalrovex.core.utils.DeviceInfo;

public class AndroidDeviceInfo extends DeviceInfo {

    @Override
    public String getOSVersion() {
        return android.os.Build.VERSION.RELEASE;
    }

    @Override
    public String getDeviceModel() {
        // Manufacturer and model are joined by a single hyphen.
        return android.os.Build.MANUFACTURER + "-" + android.os.Build.MODEL;
    }

}
