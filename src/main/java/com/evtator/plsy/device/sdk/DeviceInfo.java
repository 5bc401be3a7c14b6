package com.evtator.plsy.device.sdk;

import android.os.Build;

/**
 * Facts about the terminal the SDK runs on.
 */
public class DeviceInfo {
    /**
     * The model named by Build.MODEL, e.g. "iDR420-1" is iDR420_1.
     */
    public static DeviceModel getDeviceModel() {
        // String.valueOf turns a null MODEL into "null", which matches no model, so the result is
        // UNKNOWN.
        String model = String.valueOf(Build.MODEL).replace('-', '_');
        for (DeviceModel m : DeviceModel.values()) {
            // Case is ignored, so "idr420" also gives iDR420; UNKNOWN is never matched by name.
            if (m != DeviceModel.UNKNOWN && m.name().equalsIgnoreCase(model)) {
                return m;
            }
        }
        return DeviceModel.UNKNOWN;
    }
}
