/*
 * Stand-in for the USB link to the reader device: a Robolectric shadow of UsbDeviceConnection
 * whose transfers carry 64-byte reports between the SDK and the attached simulated reader. OUT
 * transfers (bulk to an OUT endpoint, control with request type 0x21) go to the reader; its replies
 * come back as zero-padded reports on IN transfers (bulk from an IN endpoint, control with request
 * type 0xA1), each waiting up to its timeout.
 */
package stubs.reader;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@Implements(UsbDeviceConnection.class)
public class ShadowUsbDeviceConnection {
    private static final int REPORT_SIZE = 64;

    private final LinkedBlockingQueue<byte[]> mReports = new LinkedBlockingQueue<>();

    @Implementation
    protected boolean claimInterface(UsbInterface intf, boolean force) {
        return true;
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        return transfer(endpoint.getDirection() == UsbConstants.USB_DIR_IN, buffer, length, timeout);
    }

    @Implementation
    protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length,
            int timeout) {
        return transfer((requestType & UsbConstants.USB_DIR_IN) != 0, buffer, length, timeout);
    }

    private int transfer(boolean in, byte[] buffer, int length, int timeout) {
        if (!in) {
            SimulatedReader reader = SimulatedReader.current();
            if (reader == null) {
                return -1;
            }
            byte[] reply = reader.receive(buffer, length);
            for (int off = 0; off < reply.length; off += REPORT_SIZE) {
                // zero padded past the reply's end
                mReports.add(Arrays.copyOfRange(reply, off, off + REPORT_SIZE));
            }
            return length;
        }
        try {
            byte[] report = mReports.poll(timeout, TimeUnit.MILLISECONDS);
            if (report == null) {
                return -1;
            }
            int len = Math.min(length, REPORT_SIZE);
            System.arraycopy(report, 0, buffer, 0, len);
            return len;
        } catch (InterruptedException e) {
            return -1;
        }
    }
}
