/*
 * Builds and parses command frames for PSAM card access and battery queries, over a BLE frame
 * layer created in the constructor. openDevice opens that layer and then runs the inherited
 * checkAuth. Each command method fills a frame: byte 0 is a length field, byte 1 a command code,
 * byte 2 is 0xff. It sends the frame with typeASendFrame, receives into rFrame with
 * typeARecvFrame, and checks that the reply starts with the same code and 0xff. A negative result
 * from either transfer is returned unchanged; protocol mismatches become ErrorCode values.
 */
package com.evtator.plsy.reader.sdk.ble;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.util.Log;

import com.evtator.plsy.reader.sdk.common.CommonReader;
import com.evtator.plsy.reader.sdk.common.ErrorCode;
import com.evtator.plsy.reader.sdk.frame.ble.BleFrameImpl;

import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class BleReader extends CommonReader {
	
    private final static String TAG = "SerialReader";
    private FileWriter mLogWriter;
    /**
     * Turns on both the logcat messages and the file log written by writeLog.
     */
    private boolean is_debug = true;
    
    public BleReader(Context context) {
        mFrame = new BleFrameImpl(context);
    }

    public  int openDevice(BluetoothDevice btDevice) {
        if(is_debug) {
            if(btDevice!=null) {
                Log.d(TAG, "To openDevice "+btDevice.getName());
            }
        }

        int ret = mFrame.open(btDevice);
        if(is_debug) {
            Log.d(TAG, "openDevice ret="+ret);
        }
        // checkAuth runs only after a successful open, and its result is what the caller gets
        // back.
        if(ret<0) {
            return  ret;
        }
        return checkAuth();
    }  

    public  int closeDevice() {
        int ret = mFrame.close();
        // Closes the debug log file, if writeLog ever opened one.
        if(mLogWriter!=null) {
            try {
                mLogWriter.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return ret;
    }        						

    private void writeLog(String msg) {
        if(is_debug) {
            // The log file is created on the first message, named with a timestamp in the form
            // yyyyMMdd_HHmmss; if creation fails, that message is dropped.
            if(mLogWriter==null) {
                try {
                    SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd_HHmmss");
                    String nowDateStr = format.format(new Date(System.currentTimeMillis()));
                    mLogWriter = new FileWriter("/sdcard/serialReader.log_"+nowDateStr);
                } catch (IOException e) {
                    e.printStackTrace();
                    return;
                }
            }
            try {
                mLogWriter.write(msg);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public  int PSAMReadATR(byte byCardNo, byte byCOMID, byte byBaudRate, byte[] aucBuffer) {
    	byte[] sFrame = new byte[32];
    	byte[] rFrame = new byte[REPORT_SIZE];
    	// A fixed 32-byte frame: after the length byte come the ATR code 0x32, then 0xff, card
    	// number, port number and baud rate.
    	sFrame[0] = 0x06;
    	sFrame[1] = (byte) 0x32;
    	sFrame[2] = (byte) 0xff;
    	sFrame[3] = byCardNo;
        sFrame[4] = byCOMID;
        sFrame[5] = byBaudRate;
        int rc = mFrame.typeASendFrame(sFrame);
        if(rc<0) {
            return rc;
        }
    	rc = mFrame.typeARecvFrame(rFrame);
    	if(rc<0) {
    		return rc;
    	}
    	if(rFrame[0]!=(byte) 0x32 || rFrame[1]!=(byte) 0xff) {
    		return ErrorCode.ErrCodeCommon_E_ResponseStateWordErr;
    	}
    	// Data starts at offset 2 and is rc-3 bytes long, so a reply of 20 gives 17 bytes from
    	// rFrame[2]. A reply of 4 or fewer bytes counts as abnormal.
    	if(rc>4) {
    		int ret = rc-3;
    		if(aucBuffer.length<ret) {
    			return ErrorCode.ErrCodeCommon_E_InBufferTooShort;
    		}
            System.arraycopy(rFrame, 2, aucBuffer, 0, ret);
    		return ret;
    	}
    	return ErrorCode.ErrCodeCommon_E_TypeAResponseAbnormal;
    }

    public  int PSAMSendCMD(byte byCardNo, byte[] aucAPDU, byte[] aucBuffer) {
    	// rFrame is 3 bytes larger than aucBuffer, leaving room for the two echoed bytes and one
    	// more byte around a reply that fills the caller's buffer.
    	byte[] sFrame = new byte[TypeAHeader.length+5+aucAPDU.length];
    	byte[] rFrame = new byte[3+aucBuffer.length];
    	// The length byte is 4 plus the APDU length, so a 5-byte APDU gives 9. It is a single
    	// byte, so APDUs longer than 251 wrap around.
    	sFrame[0] = (byte)(3+1+aucAPDU.length);
    	sFrame[1] = (byte) 0x33;
    	sFrame[2] = (byte) 0xff;
    	sFrame[3] = byCardNo;
        // The APDU is copied in at offset 4, right after the card number.
        System.arraycopy(aucAPDU, 0, sFrame, 4, aucAPDU.length);

        int rc = mFrame.typeASendFrame(sFrame);
        if(rc<0) {
            return rc;
        }
        rc = mFrame.typeARecvFrame(rFrame);
        if(rc<0) {
            return rc;
        }
        if(rFrame[0]!=(byte) 0x33 || rFrame[1]!=(byte) 0xff) {
            return ErrorCode.ErrCodeCommon_E_ResponseStateWordErr;
        }
        // Extracts the data with the same rc-3 rule as PSAMReadATR.
        if(rc>4) {
            int ret = rc-3;
            if(aucBuffer.length<ret) {
                return ErrorCode.ErrCodeCommon_E_InBufferTooShort;
            }
            System.arraycopy(rFrame, 2, aucBuffer, 0, ret);
            return ret;
        }
        return ErrorCode.ErrCodeCommon_E_TypeAResponseAbnormal;
    }
    
    public  int PSAMPowerOff(byte byCardNo) {
    	byte[] sFrame = new byte[32];
    	byte[] rFrame = new byte[REPORT_SIZE];
    	sFrame[0] = 0x04;
    	sFrame[1] = 0x34;
    	sFrame[2] = (byte) 0xff;
    	sFrame[3] = byCardNo;

        int rc = mFrame.typeASendFrame(sFrame);
        if(rc<0) {
            return rc;
        }
    	rc = mFrame.typeARecvFrame(rFrame);
    	if(rc<0) {
    		return rc;
    	}
    	if(rFrame[0]!=(byte) 0x34 || rFrame[1]!=(byte) 0xff) {
    		return ErrorCode.ErrCodeCommon_E_ResponseStateWordErr;
    	}
    	// Power-off succeeds only when the third reply byte is 0xff; no data comes back, only 0.
    	if(rFrame[2]!=(byte) 0xff) {
            return ErrorCode.ErrCodeCommon_E_TypeAResponseAbnormal;
        }
    	
    	return 0;
    }
    
    public int getBatteryLevel() {
    	byte[] sFrame = new byte[32];
    	byte[] rFrame = new byte[REPORT_SIZE];
    	sFrame[0] = 0x04;
    	sFrame[1] = 0x75;
    	sFrame[2] = (byte) 0xff;
    	// No card applies to this command, so 0xff fills the card-number byte.
    	sFrame[3] = (byte) 0xff;

        int rc = mFrame.typeASendFrame(sFrame);
        if(rc<0) {
            return rc;
        }
    	rc = mFrame.typeARecvFrame(rFrame);
    	if(rc<0) {
    		return rc;
    	}
    	if(rc<4) {
    		return ErrorCode.ErrCodeCommon_E_TypeAResponseAbnormal;
    	}
    	
    	// The high byte comes first: 0x01 then 0x2C gives 1*256+44 = 300. Masking with 0xff stops
    	// bytes above 0x7f from turning negative.
    	return (0xff&rFrame[2])*256 + (0xff&rFrame[3]); //高字节在前
    }
    
}
