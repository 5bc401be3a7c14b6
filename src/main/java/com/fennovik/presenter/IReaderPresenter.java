/*
 * Declares what a card-reader presenter offers: start with device parameters, stop, send a
 * numbered command, and release.
 */
package com.fennovik.presenter;

import com.fennovik.model.DeviceParamBean;

public interface IReaderPresenter {
    /**
     * Interface fields are implicitly static, and these command codes run from 0 to 4.
     */
    final int CMD_OPEN = 0;
    final int CMD_FIND = 1;
    final int CMD_SELECT = 2;
    final int CMD_READBASEMSG = 3;
    final int CMD_CLOSE = 4;

    void startReadcard(DeviceParamBean deviceParam);
    void stopReadcard();
    void sendCmd(int cmd);
    void release();
}
