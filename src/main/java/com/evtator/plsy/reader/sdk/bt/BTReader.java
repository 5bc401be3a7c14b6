/*
 * Builds and parses the byte frames for a Bluetooth card reader, sending each request through the
 * BTFrameImpl created in the constructor and then reading one reply. Each request fills a length
 * byte, a command type, 0xFF and a slot or 0xFF. PSAM replies are accepted only when they echo the
 * command type followed by 0xFF, and the data after those two bytes is copied out. Negative
 * results from the frame layer are returned unchanged.
 */
package com.evtator.plsy.reader.sdk.bt;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import com.evtator.plsy.reader.sdk.common.CommonReader;
import com.evtator.plsy.reader.sdk.common.ErrorCode;
import com.evtator.plsy.reader.sdk.frame.bt.BTFrameImpl;

import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 蓝牙读卡器的命令收发处理
 *
 */
public class BTReader extends CommonReader{
	private static final String TAG = "SerialReader";
	private boolean is_debug = false;
	private FileWriter mLogWriter;

	public BTReader(){
		mFrame = new BTFrameImpl();
	}
	
	/**
	 * 打开蓝牙设备并进行鉴权
	 * @param device 蓝牙设备
	 * @return <0表示出现错误
	 */
	public int openDevice(BluetoothDevice device) {
		if(is_debug && device != null) {
			Log.d(TAG, "To openDevice " + device.getName());
		}

		// The authorization check runs only after the frame layer has opened the device; a
		// negative open result is returned without it.
		int result = mFrame.open(device);
		
		if(is_debug) {
			Log.d(TAG, "openDevice ret=" + result);
		}
		
		if(result <0){
			return result;
		}
		return checkAuth();
	}
	
	/**
	 * 关闭蓝牙设备
	 * @return 关闭结果
	 */
	public int closeDevice() {
		int result = mFrame.close();
		// The debug log file, if writeLog opened one, is closed along with the device.
		if (mLogWriter != null) {
			try {
				mLogWriter.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return result;
	}
	
	/**
	 * Opens a timestamped log file on first use and appends to it; nothing happens unless is_debug
	 * is set, and open or write failures are only printed.
	 */
	private void writeLog(String str) {
        if(is_debug) {
            if (mLogWriter == null) {
                try {
                    SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
                    String date = sDateFormat.format(new Date(System.currentTimeMillis()));
                    
                    mLogWriter = new FileWriter("/sdcard/serialReader.log_" + date);
                } catch (IOException e) {
                    e.printStackTrace();
                    return;
                }
            }
            
            try {
                mLogWriter.write(str);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
	}


	private static final byte TYPE_A_PSAM_ReadATR = 0x32;
	public int PSAMReadATR(byte num, byte bCpuSpeed, byte bMode, byte[] atr) {		
		byte[] sendbuf = new byte[32];
		byte[] recvbuf = new byte[REPORT_SIZE];
		// The first byte counts the bytes filled in: length, type, 0xFF, slot, speed and mode make
		// 6.
		sendbuf[0] = 0x06;
		sendbuf[1] = TYPE_A_PSAM_ReadATR;
		sendbuf[2] = (byte) 0xFF;
		sendbuf[3] = num;
		sendbuf[4] = bCpuSpeed;
		sendbuf[5] = bMode;
		int len = mFrame.typeASendFrame(sendbuf);
		if(len < 0) return len;
		
		len = mFrame.typeARecvFrame(recvbuf);
		if(len < 0)
		{
			return len;
		}else if(recvbuf[0] == TYPE_A_PSAM_ReadATR && recvbuf[1] == (byte)0xFF){
			if(len <= 4) return ErrorCode.ErrCodeCommon_E_TypeAResponseAbnormal;
			
			// Data starts after the two echoed header bytes, and the final frame byte is left out;
			// a 12-byte reply yields 9 ATR bytes copied from recvbuf[2].
			len -= 3;
			if(atr.length < len) return ErrorCode.ErrCodeCommon_E_InBufferTooShort;
		
			System.arraycopy(recvbuf, 2, atr, 0, len);
			return len;
		}
		
		return ErrorCode.ErrCodeCommon_E_ResponseStateWordErr;
	}
	
	private static final byte TYPE_A_PSAM_SendCmd = 0x33;
	public int PSAMSendCMD(byte num, byte[] cmd, byte[] recvbuf) {
		byte[] sendbuf = new byte[cmd.length + TypeAHeader.length + 5];
		// Three bytes more than the caller's buffer, so the echoed header and the trailing byte
		// fit alongside a full-size answer.
		byte[] xbuf = new byte[recvbuf.length+3];
	
		// Four header bytes plus the command, so a 5-byte APDU gives 9.
		sendbuf[0] = (byte) (4 + cmd.length);
		sendbuf[1] = TYPE_A_PSAM_SendCmd;
		sendbuf[2] = (byte) 0xFF;
		sendbuf[3] = num;
		System.arraycopy(cmd, 0, sendbuf, 4, cmd.length);
		
		int count = mFrame.typeASendFrame(sendbuf);
		if(count < 0) return count;
	
		count = mFrame.typeARecvFrame(xbuf);
		if(count < 0)
		{
			return count;
		}else if(xbuf[0] == TYPE_A_PSAM_SendCmd && xbuf[1] == (byte)0xFF){
			if(count <= 4) return ErrorCode.ErrCodeCommon_E_TypeAResponseAbnormal;
			
			count -= 3;
			if(recvbuf.length < count) return ErrorCode.ErrCodeCommon_E_InBufferTooShort;
		
			System.arraycopy(xbuf, 2, recvbuf, 0, count);
			return count;
		}
		
		return ErrorCode.ErrCodeCommon_E_ResponseStateWordErr;
	}
	
	private static final byte TYPE_A_PSAM_PowerOff = 0x34;
	public int PSAMPowerOff(byte num) {
		byte[] sendbuf = new byte[32];
		byte[] recvbuf = new byte[REPORT_SIZE];
		sendbuf[0] = 0x04;
		sendbuf[1] = TYPE_A_PSAM_PowerOff;
		sendbuf[2] = (byte) 0xFF;
		sendbuf[3] = num;
		int len = mFrame.typeASendFrame(sendbuf);
		if(len < 0) return len;
		
		len = mFrame.typeARecvFrame(recvbuf);
		if(len < 0)
		{
			return len;
		}else if(recvbuf[0] == TYPE_A_PSAM_PowerOff && recvbuf[1] == (byte)0xFF){
			// Power-off returns no data; the third reply byte must be 0xFF for success, which
			// returns 0.
			if(recvbuf[2] != (byte)0xFF) return ErrorCode.ErrCodeCommon_E_TypeAResponseAbnormal;
			
			return 0;
		}
		
		return ErrorCode.ErrCodeCommon_E_ResponseStateWordErr;
	}
	
	public int getBatteryLevel() {
		byte[] sendbuf = new byte[32];
		byte[] recvbuf = new byte[REPORT_SIZE];
		sendbuf[0] = 0x04;
		sendbuf[1] = 0x75;
		sendbuf[2] = (byte) 0xFF;
		sendbuf[3] = (byte) 0xFF;
		int len = mFrame.typeASendFrame(sendbuf);
		if(len < 0) return len;
		
		len = mFrame.typeARecvFrame(recvbuf);
		if(len < 0)
		{
			return len;
		}else if(len < 4){
			return ErrorCode.ErrCodeCommon_E_TypeAResponseAbnormal;
		}else{
			// Bytes 2 and 3 form an unsigned big-endian value, so 0x01, 0x2C gives 300.
			return (recvbuf[2] & 0xFF) * 256 + (recvbuf[3] & 0xFF);
		}
		
	}
}
