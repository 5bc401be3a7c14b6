/*
 * Drives a USB card reader through a frame object created in the constructor. Each command builds
 * a byte buffer, sends it with typeASendFrame, reads a REPORT_SIZE reply with typeARecvFrame and
 * maps the reply's leading bytes to 0 or an ErrorCode value. Negative results from the frame are
 * handed straight back to the caller. openDevice has to run before the commands; it checks model
 * authorization, opens the frame, switches an HID_INT reader to HID_CTRL and then runs checkAuth.
 * The HID switch methods set a temporary reader type on the transfer and reset it to UNKNOWN on
 * every exit path inside their transfer block.
 */
package com.evtator.plsy.reader.sdk.usb;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.SystemClock;
import android.util.Log;

import com.evtator.plsy.device.sdk.DeviceInfo;
import com.evtator.plsy.device.sdk.DeviceModel;
import com.evtator.plsy.reader.sdk.common.AuthWay;
import com.evtator.plsy.reader.sdk.common.Common;
import com.evtator.plsy.reader.sdk.common.CommonReader;
import com.evtator.plsy.reader.sdk.common.ErrorCode;
import com.evtator.plsy.reader.sdk.frame.usb.USBFrameImpl;
import com.evtator.plsy.reader.sdk.transfer.intf.IUSBTransfer;
import com.evtator.plsy.reader.sdk.transfer.usb.ReaderType;

public class USBReader extends CommonReader
{
	private static final String TAG = "USBReader";
	
	private static long mReadCardTimes = 0;
	
	public USBReader() {
		mFrame = new USBFrameImpl();
	}
	
	/**
	 * A failed open returns before the HID switch and the auth check run; otherwise a nonzero
	 * checkAuth code replaces the open result.
	 */
	public int openDevice(UsbManager mUSBManager,UsbDevice device)
	{
		// authorization by device model requires a known model
		if (Common.authWay.equals(AuthWay.BY_DEVMODEL) ) {
			if(DeviceInfo.getDeviceModel().equals(DeviceModel.UNKNOWN))
				return ErrorCode.ErrCodeCommon_E_UnauthBymodel;
		}
		
		int ret = mFrame.open(mUSBManager,device);
		if(ret < 0)
			return ret;
		
		IUSBTransfer trans = (IUSBTransfer)mFrame.getTrans();
		// The 10 ms pause runs only when the switch exchange returns a positive receive count.
		if(trans != null && trans.getReaderType().equals(ReaderType.HID_INT)) {
			if(typeASwitchUSBHID(ReaderType.HID_CTRL) > 0) {
				SystemClock.sleep(10);
			}
		}
		
		int retAuth = checkAuth();
		if(retAuth != 0)
			ret = retAuth;

		return ret;
	}
	
	public int closeDevice()
	{
		return mFrame.close();
	}
	
	public int typeAReadSV(byte[] versionValueBuffer)
	{
		// Bytes 0 to 3 form the command header; the rest of the 16-byte buffer stays zero.
		byte[] cmdBuffer = new byte[16];
		cmdBuffer[0] = (byte)0x04;
		cmdBuffer[1] = (byte)0x00;
		cmdBuffer[2] = (byte)0xFF;
		cmdBuffer[3] = (byte)0xFF;
		
		int ret = mFrame.typeASendFrame(cmdBuffer);
		if(ret < 0)
			return ret;
		
		byte[] recvBuffer = new byte[REPORT_SIZE];
		ret = mFrame.typeARecvFrame(recvBuffer);
		if(ret < 0)
			return ret;
		
		// A reply starting 0x00, 0xFF carries the version in bytes 2 and 3, so versionValueBuffer
		// needs room for two bytes or arraycopy throws.
		if(recvBuffer[0] == 0x00 && recvBuffer[1] == (byte)0xFF) {
			System.arraycopy(recvBuffer, 2, versionValueBuffer, 0, 2);
			return 0;
		} else if(recvBuffer[0] == A_ACK_FAIL) {
			return ErrorCode.ErrCodeCommon_E_TypeAResponseAbnormal;
		} else {
			return ErrorCode.ErrCodeCommon_E_ResponseStateWordErr;
		}
	}

	public int smartLockOpen(int lockID, byte unlockType, byte cmdID)
	{
		byte[] cmdBuffer = new byte[32];
		cmdBuffer[0] = (byte)0x0A;
		cmdBuffer[1] = (byte)0xB0;
		cmdBuffer[2] = (byte)0xFF;
		cmdBuffer[3] = (byte)0x01;
		// lockID is packed least significant byte first: 0x12345678 fills bytes 4 to 7 with 0x78,
		// 0x56, 0x34, 0x12.
		cmdBuffer[4] = (byte)(lockID >> 0 & 0xFF);
		cmdBuffer[5] = (byte)(lockID >> 8 & 0xFF);
		cmdBuffer[6] = (byte)(lockID >> 16 & 0xFF);
		cmdBuffer[7] = (byte)(lockID >> 24 & 0xFF);
		cmdBuffer[8] = unlockType;
		cmdBuffer[9] = cmdID;
		
		int ret = mFrame.typeASendFrame(cmdBuffer);
		if(ret < 0)
			return ret;
		
		byte[] recvBuffer = new byte[REPORT_SIZE];
		ret = mFrame.typeARecvFrame(recvBuffer);
		if(ret < 0)
			return ret;
		
		// Both ack forms need 0xFF in byte 1; a failure ack carries a status in byte 2, and a
		// status other than 0 to 3 or any other reply shape falls through to the state-word error.
		if(recvBuffer[0] == A_ACK_SUCCESS && recvBuffer[1] == (byte)0xFF) {
			return 0;
		} else if(recvBuffer[0] == A_ACK_FAIL && recvBuffer[1] == (byte)0xFF) {
			byte status = recvBuffer[2];
			
			if (status == 0)
				return ErrorCode.ErrCodeCommon_E_TypeAResponseAbnormal;
			else if (status == 1)
				return ErrorCode.ErrCodeSmartLock_E_NOT_IN_WHITELIST;
			else if (status == 2)
				return ErrorCode.ErrCodeSmartLock_E_EXPIRE;
			else if (status == 3)
				return ErrorCode.ErrCodeSmartLock_E_UNAUTH;
		}
		
		return ErrorCode.ErrCodeCommon_E_ResponseStateWordErr;
	}
	
	public int smartLockGetIMEI(byte[] imei)
	{
		byte[] cmdBuffer = new byte[32];
		cmdBuffer[0] = (byte)0x04;
		cmdBuffer[1] = (byte)0xB0;
		cmdBuffer[2] = (byte)0xFF;
		cmdBuffer[3] = (byte)0x02;
		
		int ret = mFrame.typeASendFrame(cmdBuffer);
		if(ret < 0)
			return ret;
		
		byte[] recvBuffer = new byte[REPORT_SIZE];
		ret = mFrame.typeARecvFrame(recvBuffer);
		if(ret < 0)
			return ret;
		
		if(recvBuffer[0] == A_ACK_SUCCESS && recvBuffer[1] == (byte)0xFF) {
			// The 15 bytes after the two-byte header are copied, so imei must hold at least 15
			// bytes.
			System.arraycopy(recvBuffer, 2, imei, 0, 15);
			return 0;
		} else if(recvBuffer[0] == A_ACK_FAIL && recvBuffer[1] == (byte)0xFF) {
			// A failure ack with a nonzero byte 2 falls through to the state-word error.
			if(recvBuffer[2] == 0x00)
				return ErrorCode.ErrCodeCommon_E_TypeAResponseAbnormal;
		}
		
		return ErrorCode.ErrCodeCommon_E_ResponseStateWordErr;
	}
	
	public String readVersion()
	{
		// The three bytes print as signed decimals joined by dots, so {1, 2, 10} gives "1.2.10"; a
		// nonpositive result gives null.
		byte[] versionValueBuffer = new byte[3];
		int ret = typeAReadVersion(versionValueBuffer);
		if(ret > 0)
		{
			StringBuilder stringBuilder = new StringBuilder();
			stringBuilder.append(versionValueBuffer[0]);
			stringBuilder.append(".");
			stringBuilder.append(versionValueBuffer[1]);
			stringBuilder.append(".");
			stringBuilder.append(versionValueBuffer[2]);
			return stringBuilder.toString();
		}
		return null;
	}
	
	public boolean isConnected()
	{
		byte[] versionValueBuffer = new byte[3];
		int ret = typeAReadVersion(versionValueBuffer);
		// Connected means typeAReadVersion returned a positive value; the version bytes are
		// discarded.
		return ret > 0;
	}
	
	/**
	 * Returns the receive result without checking the reply contents; with no transfer it returns
	 * 0 and sends nothing.
	 */
	public int typeASwitchUSBHID(ReaderType trType) {
		int ret = 0;
		IUSBTransfer trans = (IUSBTransfer)mFrame.getTrans();
		if(trans != null) {
			byte[] cmdBuffer = new byte[]{0x04, 0x39, (byte) 0xFF, (byte) 0xFF};
			// The temporary type applies only to this exchange and is reset to UNKNOWN on both the
			// send-failure and normal paths.
			trans.setTempReaderType(trType);
			
			ret = mFrame.typeASendFrame(cmdBuffer);
			if(ret < 0) {
				trans.setTempReaderType(ReaderType.UNKNOWN);
				return ret;
			}
			
			byte[] recvBuffer = new byte[REPORT_SIZE];
			ret = mFrame.typeARecvFrame(recvBuffer);
		
			trans.setTempReaderType(ReaderType.UNKNOWN);
		}
		
		return ret;
	}
	
	public int typeABSwitchUSBHID() {
		int ret = 0;
		IUSBTransfer trans = (IUSBTransfer)mFrame.getTrans();
		if(trans != null) {
			// probe the reader over HID_INT with a short receive timeout
			trans.setTempReaderType(ReaderType.HID_INT);
			trans.setTempRecvTimeout(100);
			ret = GetSamStatus();
			trans.setTempRecvTimeout(0);
			
			// A zero status means the reader already answers over HID_INT, so no switch is sent.
			if(ret == 0) {
				Log.d(TAG, "typeABSwitchUSBHID reader in HID_INT!");
				trans.setTempReaderType(ReaderType.UNKNOWN);
				return ret;
			} else if(ret == ErrorCode.ErrCodeCommon_E_WriteDataFail) {
				// write failed, the HID_CTRL endpoint is not tried
				Log.e(TAG, "typeABSwitchUSBHID ErrCodeCommon_E_WriteDataFail!");
				trans.setTempReaderType(ReaderType.UNKNOWN);
				return ret;
			}
			
			// Any other probe failure falls through to sending the switch command over HID_CTRL.
			byte[] cmdBuffer = new byte[]{0x04, 0x39, (byte) 0xFF, (byte) 0xFF};
			trans.setTempReaderType(ReaderType.HID_CTRL);
			
			ret = mFrame.typeASendFrame(cmdBuffer);
			if(ret < 0) {
				trans.setTempReaderType(ReaderType.UNKNOWN);
				return ret;
			}
			
			byte[] recvBuffer = new byte[REPORT_SIZE];
			ret = mFrame.typeARecvFrame(recvBuffer);
			// Success is only logged; the receive count is returned whether or not the ack
			// matched.
			if(ret > 0 && recvBuffer[0] == A_ACK_SUCCESS) {
				Log.d(TAG, "typeABSwitchUSBHID switch success!");
			}
			trans.setTempReaderType(ReaderType.UNKNOWN);	
		}
		return ret;
	}
}
