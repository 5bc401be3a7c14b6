/*
 * Sets up the shared frame layer for a USB link: receives are sized by report length, and mTrans
 * gets a USB transfer.
 */
package com.evtator.plsy.reader.sdk.frame.usb;

import com.evtator.plsy.reader.sdk.frame.common.CommonFrameImpl;
import com.evtator.plsy.reader.sdk.transfer.usb.USBTransferImpl;

public class USBFrameImpl  extends CommonFrameImpl{
    private static final String TAG="USBFrameImpl";

    public USBFrameImpl() {
        /*HID传输，接收时按报文长度接收*/
        setUseReportSizeWhenRecv(true);
        mTrans = new USBTransferImpl();
    }


}
