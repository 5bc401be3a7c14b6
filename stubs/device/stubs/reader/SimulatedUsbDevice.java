/*
 * Stand-in for plugging the reader device into the USB host: builds the UsbDevice a reader shows
 * (vendor and product id, one interface with its endpoints) and adds it to Robolectric's
 * UsbManager with permission granted. Its transfers go through ShadowUsbDeviceConnection.
 */
package stubs.reader;

import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowUsbManager;

public class SimulatedUsbDevice {
    public static final int USB_VID = 1024, USB_PID = 50010, HID_VID = 1061, HID_PID = 33113;

    /**
     * Plugs in a device whose single interface has one endpoint per direction given
     * (UsbConstants.USB_DIR_IN or USB_DIR_OUT), in that order.
     */
    public static UsbDevice plugIn(UsbManager manager, int vendorId, int productId, int... directions) {
        UsbEndpoint[] endpoints = new UsbEndpoint[directions.length];
        for (int i = 0; i < directions.length; i++) {
            endpoints[i] = new UsbEndpoint((i + 1) | directions[i], UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
        }
        UsbInterface intf = new UsbInterface(0, 0, "reader", UsbConstants.USB_CLASS_HID, 0, 0);
        intf.setEndpoints(endpoints);
        UsbConfiguration config = new UsbConfiguration(1, "reader", 0, 50);
        config.setInterfaces(new UsbInterface[] {intf});
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", vendorId, productId, 0, 0, 0, "Evtator",
                "iDR reader", "1.0", new UsbConfiguration[] {config}, null, false, false, false, false, false)
                .build(new IUsbSerialReader.Default());
        // Added with permission already granted, unlike a real UsbManager, where the app must
        // request it first.
        Shadow.<ShadowUsbManager>extract(manager).addOrUpdateUsbDevice(device, true);
        return device;
    }
}
