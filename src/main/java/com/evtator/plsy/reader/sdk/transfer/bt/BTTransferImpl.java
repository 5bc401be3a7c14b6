/*
 * Carries reader frames over a Bluetooth classic RFCOMM socket to the Serial Port Profile. open
 * connects and keeps the socket's input and output streams; send drops unread input and writes the
 * frame; recv polls available() every 5 ms until data arrives or the receive timeout passes, then
 * reads what is buffered. open must succeed first, and close clears all three fields so later
 * calls return ErrCodeCommon_E_ObjIsNull.
 */
package com.evtator.plsy.reader.sdk.transfer.bt;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import com.evtator.plsy.reader.sdk.common.ErrorCode;
import com.evtator.plsy.reader.sdk.transfer.common.TransferImpl;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * Bluetooth classic transport over an RFCOMM (SPP) socket.
 */
public class BTTransferImpl extends TransferImpl {
    private final static String TAG = "BTTransferImpl";
    /**
     * The standard Serial Port Profile service UUID.
     */
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private static final long POLL_INTERVAL_MS = 5;

    private BluetoothSocket mSocket;
    private InputStream mInput;
    private OutputStream mOutput;

    @Override
    public int open(BluetoothDevice device) {
        if (device == null) {
            return ErrorCode.ErrCodeCommon_E_ObjIsNull;
        }
        try {
            mSocket = device.createRfcommSocketToServiceRecord(SPP_UUID);
            // connect blocks until the link is up or throws; on failure close releases the
            // half-made socket.
            mSocket.connect();
            mInput = mSocket.getInputStream();
            mOutput = mSocket.getOutputStream();
        } catch (IOException e) {
            Log.e(TAG, "open fail: " + e.getMessage());
            close();
            return ErrorCode.ErrCodeCommon_E_OPEN_FAIL;
        }
        return 0;
    }

    @Override
    public int close() {
        // The fields are cleared even when closing the socket throws.
        if (mSocket != null) {
            try {
                mSocket.close();
            } catch (IOException e) {
                Log.e(TAG, "close fail: " + e.getMessage());
            }
            mSocket = null;
            mInput = null;
            mOutput = null;
        }
        return 0;
    }

    @Override
    public int send(byte[] sndBytes) {
        if (mOutput == null) {
            return ErrorCode.ErrCodeCommon_E_ObjIsNull;
        }
        try {
            // stale input is dropped, so what is read next answers this command
            mInput.skip(mInput.available());
            mOutput.write(sndBytes);
            mOutput.flush();
        } catch (IOException e) {
            return ErrorCode.ErrCodeCommon_E_WriteDataFail;
        }
        mReadCardTimes = 0;
        printBytesArr("send", sndBytes, sndBytes.length);
        return sndBytes.length;
    }

    /**
     * Waits up to the receive timeout for data; -3 when none came, -25 when the link failed.
     */
    @Override
    public int recv(byte[] recvBytes) {
        if (mInput == null) {
            return ErrorCode.ErrCodeCommon_E_ObjIsNull;
        }
        // Example: a 3000 ms timeout puts the deadline 3,000,000,000 ns ahead.
        long deadline = System.nanoTime() + getRecvTimeout() * 1000000L;
        try {
            while (mInput.available() <= 0) {
                if (System.nanoTime() > deadline) {
                    return ErrorCode.ErrCodeCommon_E_WaitResponseTimeOut;
                }
                Thread.sleep(POLL_INTERVAL_MS);
            }
            // Reads no more than is already buffered, so the read does not block; a longer reply
            // can need several recv calls.
            int len = mInput.read(recvBytes, 0, Math.min(recvBytes.length, mInput.available()));
            printBytesArr("recv", recvBytes, len);
            return len;
        } catch (IOException | InterruptedException e) {
            return ErrorCode.ErrCodeCommon_E_ReadDataFail;
        }
    }

    @Override
    public int recv(byte[] recvBytes, int recvTimes) {
        // recvTimes is ignored; every call uses the receive timeout.
        return recv(recvBytes);
    }
}
