/*
 * Binds the shared CommonFrameImpl frame logic to a serial transfer.
 */
package com.evtator.plsy.reader.sdk.frame.serial;

import com.evtator.plsy.reader.sdk.frame.common.CommonFrameImpl;
import com.evtator.plsy.reader.sdk.transfer.serial.SerialTransferImpl;

/**
 * Frame layer for serial readers.
 */
public class SerialFrameImpl extends CommonFrameImpl {
    /**
     * The port and speed are supplied later at open.
     */
    public SerialFrameImpl() {
        mTrans = new SerialTransferImpl();
    }
}
