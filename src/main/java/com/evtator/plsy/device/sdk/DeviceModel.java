package com.evtator.plsy.device.sdk;

/**
 * The terminals the SDK knows; UNKNOWN for any other.
 */
public enum DeviceModel {
    /**
     * Only the fallback of getDeviceModel, never a name match.
     */
    UNKNOWN,
    iDR420,
    iDR420_1,
    iDR500_1
}
