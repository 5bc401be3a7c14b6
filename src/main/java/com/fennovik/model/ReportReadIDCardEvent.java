package com.fennovik.model;

import com.evtator.plsy.reader.sdk.common.Info;

/**
 * The result of reading an ID card; iDCardInfo is null when the read failed.
 */
public class ReportReadIDCardEvent {
    private final boolean success;
    /**
     * Filled only when success is true.
     */
    private final Info.IDCardInfo iDCardInfo;

    public ReportReadIDCardEvent(boolean success, Info.IDCardInfo iDCardInfo) {
        this.success = success;
        this.iDCardInfo = iDCardInfo;
    }

    public boolean isSuccess() {
        return success;
    }

    public Info.IDCardInfo getiDCardInfo() {
        return iDCardInfo;
    }
}
