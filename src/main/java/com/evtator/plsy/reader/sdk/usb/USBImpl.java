/*
 * Adapts the USB reader to the CommonImpl interface: the constructor creates a USBReader and
 * passes its frame to the superclass, and each overridden method forwards its arguments to the
 * matching USBReader method and returns its int status unchanged.
 */
package com.evtator.plsy.reader.sdk.usb;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.evtator.plsy.reader.sdk.common.CommonImpl;

public class USBImpl extends CommonImpl
{
	private static final String TAG = "";
	
	private USBReader mReader;
	
	public USBImpl() {
		mReader = new USBReader();
		super.setFrame(mReader.getFrame());
	}
	
	@Override
	public int SDT_OpenPort(UsbManager mUSBManager,UsbDevice device)
	{
		return mReader.openDevice(mUSBManager,device);
	}
	
	@Override
	public int SDT_ClosePort()
	{
		return mReader.closeDevice();
	}
	
	@Override
	public int smartLockOpen(int lockID, byte unlockType,byte cmdID)
	{
		return mReader.smartLockOpen(lockID, unlockType, cmdID);
	}
	
	@Override
	public int smartLockGetIMEI(byte[] data)
	{
		return mReader.smartLockGetIMEI(data);
	}
	
	@Override
	public int RTN_TypeACheckProgramCode(byte[] code)
	{
		return mReader.typeACheckProgramCode(code);
	}
}
