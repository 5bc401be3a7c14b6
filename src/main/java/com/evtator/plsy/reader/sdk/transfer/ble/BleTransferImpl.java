/*
 * Carries reader frames over BLE GATT. open connects, then waits on semaphores that the GATT
 * callbacks release, first for the connection and then for service discovery, and enables
 * notifications on characteristic FFE1 of service FFE0. send splits a frame into 20-byte writes
 * and waits for each write callback; notifications push reply bytes into a queue that recv drains.
 * The callbacks run on a different thread from the caller, so the semaphores and the blocking
 * queue are the only hand-over between them; open must succeed before send or recv do anything.
 */
package com.evtator.plsy.reader.sdk.transfer.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.util.Log;

import com.evtator.plsy.reader.sdk.common.ErrorCode;
import com.evtator.plsy.reader.sdk.transfer.common.TransferImpl;

import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * BLE transport: requests are written to the reader's characteristic in 20-byte pieces, replies
 * come back as notifications of the same characteristic.
 */
public class BleTransferImpl extends TransferImpl {
    private final static String TAG = "BleTransferImpl";
    private static final UUID SERVICE_UUID = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    private static final UUID CHARACTERISTIC_UUID = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
    /**
     * Fits the payload of the default 23-byte ATT MTU; no larger MTU is requested here.
     */
    private static final int PIECE_SIZE = 20;

    private final Context mContext;
    private BluetoothGatt mGatt;
    private BluetoothGattCharacteristic mCharacteristic;
    /**
     * Unbounded and filled by the callback thread; send clears it so recv sees only the reply to
     * the latest command.
     */
    private final LinkedBlockingQueue<Byte> mReceived = new LinkedBlockingQueue<>();
    /**
     * Every semaphore starts with no permits, so each tryAcquire blocks until its callback calls
     * release.
     */
    private final Semaphore mConnected = new Semaphore(0);
    private final Semaphore mDiscovered = new Semaphore(0);
    private final Semaphore mWritten = new Semaphore(0);

    private final BluetoothGattCallback mCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Only the connected state releases; a disconnect during open leaves open waiting
            // until its timeout.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                mConnected.release();
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // Released whatever the status; open checks for the service itself afterwards.
            mDiscovered.release();
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Lets send go on to the next piece.
            mWritten.release();
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Bytes are queued one by one in arrival order, so a reply split over several
            // notifications stays in sequence.
            for (byte b : characteristic.getValue()) {
                mReceived.add(b);
            }
        }
    };

    public BleTransferImpl(Context context) {
        mContext = context;
    }

    @Override
    public int open(BluetoothDevice device) {
        if (device == null) {
            return ErrorCode.ErrCodeCommon_E_ObjIsNull;
        }
        // autoConnect false asks for a direct connection attempt instead of waiting in the
        // background.
        mGatt = device.connectGatt(mContext, false, mCallback);
        try {
            // The || chain runs in order: wait for the connection, start discovery, wait for
            // discovery; each wait lasts up to getRecvTimeout() ms, and any failure closes the
            // GATT so no half-open link remains.
            if (mGatt == null || !mConnected.tryAcquire(getRecvTimeout(), TimeUnit.MILLISECONDS)
                    || !mGatt.discoverServices()
                    || !mDiscovered.tryAcquire(getRecvTimeout(), TimeUnit.MILLISECONDS)) {
                close();
                return ErrorCode.ErrCodeCommon_E_OPEN_FAIL;
            }
        } catch (InterruptedException e) {
            close();
            return ErrorCode.ErrCodeCommon_E_OPEN_FAIL;
        }
        BluetoothGattService service = mGatt.getService(SERVICE_UUID);
        mCharacteristic = service == null ? null : service.getCharacteristic(CHARACTERISTIC_UUID);
        // Without notifications enabled no reply would ever reach mReceived.
        if (mCharacteristic == null || !mGatt.setCharacteristicNotification(mCharacteristic, true)) {
            Log.e(TAG, "reader service not found");
            close();
            return ErrorCode.ErrCodeCommon_E_NOT_FOUND_READER;
        }
        return 0;
    }

    @Override
    public int close() {
        // A second call finds mGatt null and just returns 0.
        if (mGatt != null) {
            mGatt.disconnect();
            mGatt.close();
            mGatt = null;
            mCharacteristic = null;
        }
        return 0;
    }

    @Override
    public int send(byte[] sndBytes) {
        // Null until open has found the characteristic.
        if (mCharacteristic == null) {
            return ErrorCode.ErrCodeCommon_E_ObjIsNull;
        }
        mReceived.clear();
        // Example: a 45-byte frame goes out as pieces of 20, 20 and 5 bytes.
        for (int offset = 0; offset < sndBytes.length; offset += PIECE_SIZE) {
            byte[] piece = Arrays.copyOfRange(sndBytes, offset, Math.min(sndBytes.length, offset + PIECE_SIZE));
            mCharacteristic.setValue(piece);
            try {
                // A piece is set only after the previous write callback, since the characteristic
                // holds one value at a time; pieces already written stay sent if a later one
                // fails.
                if (!mGatt.writeCharacteristic(mCharacteristic)
                        || !mWritten.tryAcquire(mSendTimeout, TimeUnit.MILLISECONDS)) {
                    return ErrorCode.ErrCodeCommon_E_WriteDataFail;
                }
            } catch (InterruptedException e) {
                return ErrorCode.ErrCodeCommon_E_WriteDataFail;
            }
        }
        // Resets the inherited mReadCardTimes counter after every full send.
        mReadCardTimes = 0;
        printBytesArr("send", sndBytes, sndBytes.length);
        return sndBytes.length;
    }

    /**
     * Waits up to the receive timeout for the first byte, then takes what has arrived.
     */
    @Override
    public int recv(byte[] recvBytes) {
        try {
            // Blocks only for the first byte, up to the receive timeout.
            Byte first = mReceived.poll(getRecvTimeout(), TimeUnit.MILLISECONDS);
            if (first == null) {
                return ErrorCode.ErrCodeCommon_E_WaitResponseTimeOut;
            }
            recvBytes[0] = first;
        } catch (InterruptedException e) {
            return ErrorCode.ErrCodeCommon_E_ReadDataFail;
        }
        int len = 1;
        Byte b;
        // The rest is taken without waiting, so a reply still arriving in later notifications
        // comes back in more than one recv call.
        while (len < recvBytes.length && (b = mReceived.poll()) != null) {
            recvBytes[len++] = b;
        }
        printBytesArr("recv", recvBytes, len);
        return len;
    }

    @Override
    public int recv(byte[] recvBytes, int recvTimes) {
        // recvTimes is ignored; every call uses the single receive timeout.
        return recv(recvBytes);
    }
}
