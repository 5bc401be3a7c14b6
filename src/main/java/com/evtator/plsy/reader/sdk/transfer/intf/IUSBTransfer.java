/*
 * Adds the USB reader type detected at open and a temporary override of it.
 */
package com.evtator.plsy.reader.sdk.transfer.intf;

import com.evtator.plsy.reader.sdk.transfer.usb.ReaderType;

public interface IUSBTransfer extends ITransfer {
  
    void setTempReaderType(ReaderType readerType);
    ReaderType getReaderType();
}
