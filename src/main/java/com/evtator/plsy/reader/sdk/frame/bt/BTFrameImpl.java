/*
 * Binds the shared frame logic to an RFCOMM socket transfer.
 */
package com.evtator.plsy.reader.sdk.frame.bt;

import com.evtator.plsy.reader.sdk.frame.common.CommonFrameImpl;
import com.evtator.plsy.reader.sdk.transfer.bt.BTTransferImpl;

/**
 * Frame layer for Bluetooth classic readers.
 */
public class BTFrameImpl extends CommonFrameImpl {
    /**
     * No context is needed; the transfer opens from a BluetoothDevice.
     */
    public BTFrameImpl() {
        mTrans = new BTTransferImpl();
    }
}
