/*
 * Serial-port link that hands every transfer to a CommonSerialPort created with the object and
 * maps its raw results onto ErrorCode values. open with a device path and baud rate must come
 * before send or recv, and setTempRecvTimeout pushes the effective receive timeout to the port
 * straight away.
 */
package com.evtator.plsy.reader.sdk.transfer.serial;

import android.util.Log;

import com.evtator.idr.comm.serial.CommonSerialPort;
import com.evtator.plsy.reader.sdk.common.ErrorCode;
import com.evtator.plsy.reader.sdk.transfer.common.TransferImpl;

import java.io.FileWriter;

public class SerialTransferImpl extends TransferImpl { 
	private CommonSerialPort mSerial;
	private final static String TAG="SerialTransferImpl";
	private FileWriter mLogWriter;
	public SerialTransferImpl() {
		mSerial=new CommonSerialPort();
	}
	
	@Override
    public int open(String devPath, int baudRate) {
        int result = mSerial.openPort(devPath, baudRate);
        if(isDebug()) {
            Log.d(TAG, "To openDevice("+devPath+","+baudRate+"),ret="+result);      
        }
        // A negative openPort result is returned unchanged; any non-negative result is reported as
        // 0.
        if (result < 0) {
        		return result;
        }
        return 0;
    }
	
	@Override
	public int close() {
		mSerial.closePort();
		return 0;
	}
	
	@Override
	public int send(byte[] sndBytes) {
		int result = -1;
		int len = -1;
		if(mSerial != null) {
			mSerial.clearPort();
			len = mSerial.writePort(sndBytes, sndBytes.length);
			result = len;
			if(len>0) {
				if (this.isDebug()) {
					// A successful send with debug on restarts the counter that numbers the recv
					// dumps that follow.
					mReadCardTimes = 0;
					printBytesArr("send",sndBytes,len);
				} 
			}
		}
		// writePort's count is returned as it is, including zero or negative values.
		return result;
	}
	
	@Override
	public int recv(byte[] recvBytes) {
		int result = -1; 
		int len = -1;
		if (mSerial != null) {
		    len = mSerial.readPort(recvBytes, recvBytes.length);
			if(len>0) {
			    result  = len;
				if (this.isDebug()) {
					printBytesArr("recv",recvBytes,len);
				}
			}else if(len==0){
				// nothing arrived before the read timeout
				result = ErrorCode.ErrCodeCommon_E_WaitResponseTimeOut;
			} else {
			    // Every negative readPort result becomes ReadDataFail, whatever its value, while a
			    // positive count is returned as the length.
			    result = ErrorCode.ErrCodeCommon_E_ReadDataFail;
            }
		}
		return result;
	}

    /**
     * recvTime is ignored; this behaves exactly like recv(recvBytes).
     */
    @Override
    public int recv(byte[] recvBytes, int recvTime) {
        return recv(recvBytes);
    }

    @Override
    public void setTempRecvTimeout(int timeout) {
        super.setTempRecvTimeout(timeout);
        if (mSerial != null) {
            // Applies the effective timeout to the port at once, so passing 0 puts the port back
            // on mRecvTimeout.
            mSerial.setReadTimeout(this.getRecvTimeout());
        }

    }
}
