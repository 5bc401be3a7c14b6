/*
 * Binds the shared CommonFrameImpl frame logic to a BLE transfer.
 */
package com.evtator.plsy.reader.sdk.frame.ble;

import android.content.Context;

import com.evtator.plsy.reader.sdk.frame.common.CommonFrameImpl;
import com.evtator.plsy.reader.sdk.transfer.ble.BleTransferImpl;

/**
 * Frame layer for BLE readers.
 */
public class BleFrameImpl extends CommonFrameImpl {
    /**
     * The context is kept by the transfer for connectGatt at open.
     */
    public BleFrameImpl(Context context) {
        mTrans = new BleTransferImpl(context);
    }
}
