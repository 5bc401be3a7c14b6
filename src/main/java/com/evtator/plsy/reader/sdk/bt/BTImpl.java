/*
 * Adapts the common reader interface to a Bluetooth reader by forwarding each call to one
 * BTReader, whose frame is handed to CommonImpl at construction. The PSAM slot given to the last
 * ATR call is remembered and reused by later send and power-off calls.
 */
package com.evtator.plsy.reader.sdk.bt;

import android.bluetooth.BluetoothDevice;

import com.evtator.plsy.reader.sdk.common.CommonImpl;

import java.util.Arrays;

public class BTImpl extends CommonImpl {
	private static final String TAG = "BtImpl";
	/**
	 * Slot used by send and power-off; it is 0x01 until an ATR call sets it.
	 */
	private byte mPsamCardId = 0x01;
	private BTReader mReader = new BTReader();
	public BTImpl(){
		setFrame(mReader.getFrame());
	}
	
	@Override
	public int SDT_OpenPort(BluetoothDevice device) {
		return mReader.openDevice(device);
	}
	
	@Override
	public int SDT_ClosePort() {
		return mReader.closeDevice();
	}
	
	@Override
	public int RTN_PSAMCard_ATRS(byte num, byte baud, byte vcc, byte[] atr){
		this.mPsamCardId = num;
		return mReader.PSAMReadATR(num, baud, vcc, atr);
	}
	
	@Override
	public int RTN_PSAMCard_SendCmd(byte cmd[], int sendLen, byte result[], int recvLen){
		// Only the first sendLen bytes of cmd are sent; recvLen is not passed on, and a reply
		// longer than result is refused with the buffer-too-short error.
		return mReader.PSAMSendCMD(mPsamCardId, Arrays.copyOf(cmd, sendLen), result);
	}
	
	@Override
	public int RTN_PSAMCard_PowerOff(){
		return mReader.PSAMPowerOff(mPsamCardId);
	}
	
	@Override
	public int RTN_GetBatteryLevel() {
		return mReader.getBatteryLevel();
	}
}
