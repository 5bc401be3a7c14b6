package com.evtator.plsy.reader.sdk.transfer.usb;

/**
 * USB reader layouts: bulk USB (two endpoints, or four for the old SAM), HID over control
 * transfers, HID over interrupt transfers.
 */
public enum ReaderType {
    /**
     * For a device that fits none of the layouts.
     */
    UNKNOWN,
    USB,
    USB_OLDSAM,
    HID_CTRL,
    HID_INT
}
