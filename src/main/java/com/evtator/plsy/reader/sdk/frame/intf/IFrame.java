package com.evtator.plsy.reader.sdk.frame.intf;

import android.bluetooth.BluetoothDevice;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.evtator.plsy.reader.sdk.transfer.intf.ITransfer;

/**
 * Frame layer: wraps commands in B frames (ID card, SAM) or A frames (A cards, reader) and sends
 * them over its transfer.
 */
public interface IFrame {
	int open(String ip, int port);
	int open(UsbManager usbManager, UsbDevice usbDevice);
	int open(BluetoothDevice btDevice);
	int close();

	int typeBSendFrame(byte[] bInData);
	int typeBRecvFrame(byte[] bOutData);
	/**
	 * verifyXor chooses whether the received frame's XOR check is tested.
	 */
	int typeBRecvFrame(byte[] bOutData, boolean verifyXor);
	int typeASendFrame(byte[] bInData);
	int typeARecvFrame(byte[] bOutData);

	boolean isDebug();
	void setDebug(boolean isDebug);
	ITransfer getTrans();
	int setReadPackInterval(int interval);
}
