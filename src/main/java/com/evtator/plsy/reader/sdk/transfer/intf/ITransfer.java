/*
 * Contract for a byte-level reader link: each open overload targets one kind of connection, then
 * send and recv move raw frames, returning a length, a status or an ErrorCode value.
 */
package com.evtator.plsy.reader.sdk.transfer.intf;

import android.bluetooth.BluetoothDevice;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

public interface ITransfer {

    int open(UsbManager usbManager, UsbDevice usbDevice);
    int open(BluetoothDevice blueToothDevice);
    int open(String devPath, int baudRate);
    int close();

    int send(byte[] sndBytes);
    int recv(byte[] recvBytes, int recvTimes);
    int recv(byte[] recvBytes);

    boolean isDebug();
    void setDebug(boolean debug);
    public void setTempRecvTimeout(int timeout);
}
