/*
 * Base transport for the serial and USB links: it holds the debug flag, hex-dump logging and
 * receive-timeout state, while its open, close, send and recv return the not-supported code until
 * a subclass overrides them. Subclasses read the effective receive timeout through getRecvTimeout,
 * so a temporary value from setTempRecvTimeout takes precedence over mRecvTimeout.
 */
package com.evtator.plsy.reader.sdk.transfer.common;

import android.bluetooth.BluetoothDevice;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.util.Log;

import com.evtator.plsy.reader.sdk.common.ErrorCode;
import com.evtator.plsy.reader.sdk.common.ReaderLog;
import com.evtator.plsy.reader.sdk.transfer.intf.ITransfer;

public class TransferImpl implements ITransfer {
    private static final String TAG = "TransferImpl";
    
    private boolean isDebug = false; 
    
    /**
     * Field initialisers run in order, so mRecvTimeout and mSendTimeout both start at 1000 ms;
     * assigning this field later does not change either of them.
     */
    public int DEF_RECV_TIMEOUT = 1000;
    public int mRecvTimeout = DEF_RECV_TIMEOUT;
    public int mSendTimeout = DEF_RECV_TIMEOUT;
    private int mTmpRecvTimeout = 0;

    public long mReadCardTimes = 0;
    
    /**
     * Logs data as one line of two-digit hex bytes, prefixed with a running counter that rises
     * only while debug is on; send resets it to 0, so the send dump is numbered 0 and the
     * following recv dumps 1, 2, 3; len must not exceed data.length.
     */
    public void printBytesArr(String tag, byte[] data, int len) {
        if (isDebug) {
            String log = "";
            log = mReadCardTimes++ + " "; //用于统计读卡次数
            log += tag + "(" + len + ") : ";
            for (int i = 0; i < len; i++) {
                log += String.format("%02x", data[i]);
            }
            Log.e(TAG, log);
        }
    }

    /**
     * Same hex dump without the counter, so mReadCardTimes is left unchanged.
     */
    public void printBytes(String tag, byte[] data, int len) {
        if (isDebug) {
            String log = tag + "(" + len + ") : ";
            for (int i = 0; i < len; i++) {
                log += String.format("%02x", data[i]);
            }
            Log.e(TAG, log);
        }
    }
    
    @Override
    public boolean isDebug() {
        return isDebug;
    }
    
    @Override
    public void setDebug(boolean debug) {
        isDebug = debug;
    }

    public void writeLog(String str){
        if (this.isDebug()) {
            ReaderLog.getInstance().writeLog(str);
        }
    }

    // The base class implements no transport; every operation returns -15.
    @Override
    public int open(UsbManager usbManager, UsbDevice usbDevice) {
        return ErrorCode.ErrCodeCommon_E_NotSupported;
    }

    @Override
    public int open(BluetoothDevice blueToothDevice) {
        return ErrorCode.ErrCodeCommon_E_NotSupported;
    }
    
    @Override
    public int open(String devPath, int baudRate) {
        return ErrorCode.ErrCodeCommon_E_NotSupported;
    }


    @Override
    public int close() {

        return ErrorCode.ErrCodeCommon_E_NotSupported;
    }

    @Override
    public int send(byte[] sndBytes) {
        return ErrorCode.ErrCodeCommon_E_NotSupported;
    }

    @Override
    public int recv(byte[] recvBytes, int recvTimes) {
        return ErrorCode.ErrCodeCommon_E_NotSupported;
    }

    @Override
    public int recv(byte[] recvBytes) {
        return ErrorCode.ErrCodeCommon_E_NotSupported;
    }

    /**
     * Stores the override without applying it anywhere; a subclass that must push the new value to
     * hardware does so itself, as the serial link does.
     */
    @Override
    public void setTempRecvTimeout(int timeout) {
        mTmpRecvTimeout = timeout;
    }

    /**
     * A positive temporary value wins and zero or negative falls back, e.g. temp 300 with
     * mRecvTimeout 1000 gives 300, temp 0 gives 1000; the temporary value stays in force until it
     * is set back to 0.
     */
    public int getRecvTimeout() {
        int timeout = mRecvTimeout;

        if (mTmpRecvTimeout > 0) {
            timeout = mTmpRecvTimeout;
        }
        return timeout;
    }
}
