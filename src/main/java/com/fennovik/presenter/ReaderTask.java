/*
 * Queues all reader work on one single-thread executor, so the loop started by startReadcard and
 * the steps sent by sendCmd run one at a time in the order queued and share mReader. readLoop
 * opens the device, then every 200 ms polls for A cards when asked and for ID cards, posting
 * results on EventBus, until stopReadcard or release sets mStopRequested; it then closes the port
 * and posts ReportReadcardThreadExitEvent. init must run before any other call, and
 * onReaderCardThreadQuited must be called after that exit event before another startReadcard takes
 * effect. A command sent while the loop runs waits until the loop ends.
 */
package com.fennovik.presenter;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.util.Log;

import com.evtator.plsy.reader.sdk.bt.BTImpl;
import com.evtator.plsy.reader.sdk.common.Info;
import com.evtator.plsy.reader.sdk.intf.IReader;
import com.fennovik.model.AppendLogEvent;
import com.fennovik.model.DeviceParamBean;
import com.fennovik.model.ReportCardRemovedEvent;
import com.fennovik.model.ReportReadACardEvent;
import com.fennovik.model.ReportReadIDCardEvent;
import com.fennovik.model.ReportReadcardThreadExitEvent;
import com.fennovik.model.ReportStartReadcardResultEvent;

import org.greenrobot.eventbus.EventBus;

import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs all reader work on one worker thread, in order, and reports the results on the EventBus.
 * In loop mode a started reading polls the reader until it is stopped; a card is reported once
 * while it stays on the reader.
 */
public class ReaderTask {
    private static final String TAG = "ReaderTask";
    /**
     * Pause after each pass; a stop is seen only after the current pass and this pause.
     */
    private static final long POLL_INTERVAL_MS = 200;

    public enum ReadIDCardMode {
        loop
    }

    private final Context mContext;
    private final ReadIDCardMode mMode;
    /**
     * Created by init; startReadcard and sendCmd need it.
     */
    private ExecutorService mWorker;
    /**
     * Replaced by each open on the worker; every command other than CMD_OPEN uses the reader the
     * last open made.
     */
    private IReader mReader;
    /**
     * Written on the caller's thread and read by sendCmd, hence volatile.
     */
    private volatile DeviceParamBean mDeviceParam;
    private volatile boolean mStopRequested;
    /**
     * Guarded by the synchronized methods; readLoop itself never clears it.
     */
    private volatile boolean mReading;

    private ReaderTask(Context context, ReadIDCardMode mode) {
        mContext = context;
        mMode = mode;
    }

    public static ReaderTask create(Context context, ReadIDCardMode mode) {
        return new ReaderTask(context, mode);
    }

    public void init() {
        mWorker = Executors.newSingleThreadExecutor();
    }

    /**
     * Ignored while an earlier reading has not yet quit (see onReaderCardThreadQuited).
     */
    public synchronized void startReadcard(DeviceParamBean deviceParam) {
        // A second start before the quit call is dropped, not queued.
        if (mReading) {
            Log.d(TAG, "startReadcard: still reading");
            return;
        }
        mReading = true;
        mStopRequested = false;
        mDeviceParam = deviceParam;
        mWorker.execute(() -> readLoop(deviceParam));
    }

    public void stopReadcard() {
        // Does not clear mReading; that waits for onReaderCardThreadQuited.
        mStopRequested = true;
    }

    public synchronized void onReaderCardThreadQuited() {
        mReading = false;
    }

    public void release() {
        mStopRequested = true;
        // Queued tasks still finish, but the executor takes no new ones, so later start or command
        // calls throw RejectedExecutionException.
        mWorker.shutdown();
    }

    /**
     * Runs one step on the worker for the device of the last start.
     */
    public void sendCmd(int cmd) {
        // Read once so the task keeps the device even if a new start replaces it.
        final DeviceParamBean deviceParam = mDeviceParam;
        if (deviceParam == null) {
            return;
        }
        mWorker.execute(() -> {
            int ret;
            switch (cmd) {
                case IReaderPresenter.CMD_OPEN:
                    // open posts and logs its own result, so no second log line follows.
                    open(deviceParam);
                    return;
                case IReaderPresenter.CMD_FIND:
                    ret = mReader.SDT_FindIDCard(new byte[4]);
                    break;
                case IReaderPresenter.CMD_SELECT:
                    ret = mReader.SDT_SelectIDCard(new byte[8]);
                    break;
                case IReaderPresenter.CMD_READBASEMSG:
                    ret = readIDCard(deviceParam);
                    break;
                case IReaderPresenter.CMD_CLOSE:
                    ret = mReader.SDT_ClosePort();
                    break;
                default:
                    // Unknown commands are ignored without a log line.
                    return;
            }
            log("sendCmd " + cmd + " ret=" + ret, ret);
        });
    }

    private int open(DeviceParamBean deviceParam) {
        // Stays -1 when the type is not DEV_TYPE_BT or the object is not a BluetoothDevice, and
        // mReader then keeps its earlier value.
        int ret = -1;
        if (deviceParam.getDevice_type() == DeviceParamBean.DEV_TYPE_BT
                && deviceParam.getUser_obj() instanceof BluetoothDevice) {
            mReader = new BTImpl();
            ret = mReader.SDT_OpenPort((BluetoothDevice) deviceParam.getUser_obj());
        }
        // The first argument is always false here.
        EventBus.getDefault().post(new ReportStartReadcardResultEvent(false, ret));
        log("SDT_OpenPort ret=" + ret, ret);
        return ret;
    }

    private int readIDCard(DeviceParamBean deviceParam) {
        Info.IDCardInfo info = new Info.IDCardInfo();
        int ret = deviceParam.isRead_fp() ? mReader.RTN_ReadBaseFPMsg(info) : mReader.RTN_ReadBaseMsg(info);
        // The info object goes out only when the read returned 0.
        EventBus.getDefault().post(new ReportReadIDCardEvent(ret == 0, ret == 0 ? info : null));
        return ret;
    }

    private void readLoop(DeviceParamBean deviceParam) {
        // Any non-negative open result counts as opened.
        if (open(deviceParam) >= 0) {
            // Each flag is set on first detection and cleared on removal, so a card is reported
            // once per placement.
            boolean aCardOn = false;
            boolean bCardOn = false;
            while (!mStopRequested) {
                if (deviceParam.isRead_ab()) {
                    if (mReader.RTN_TypeASearch() > 0) {
                        if (!aCardOn) {
                            aCardOn = true;
                            // Sixteen bytes at most; the event gets only the returned length, e.g.
                            // 4 gives a 4-byte array.
                            byte[] sn = new byte[16];
                            int len = mReader.RTN_TypeAReadCID(sn);
                            EventBus.getDefault().post(new ReportReadACardEvent(len > 0,
                                    len > 0 ? Arrays.copyOf(sn, len) : null));
                        }
                    } else if (aCardOn) {
                        aCardOn = false;
                        EventBus.getDefault().post(new ReportCardRemovedEvent());
                    }
                }
                if (mReader.SDT_FindIDCard(new byte[4]) == 0) {
                    if (!bCardOn) {
                        bCardOn = true;
                        // A failed select still marks the card as on, so it is not retried until
                        // it is removed and placed again.
                        int ret = mReader.SDT_SelectIDCard(new byte[8]);
                        if (ret == 0) {
                            ret = readIDCard(deviceParam);
                        } else {
                            EventBus.getDefault().post(new ReportReadIDCardEvent(false, null));
                        }
                        log("read ID card ret=" + ret, ret);
                    }
                } else if (bCardOn) {
                    bCardOn = false;
                    EventBus.getDefault().post(new ReportCardRemovedEvent());
                }
                try {
                    Thread.sleep(POLL_INTERVAL_MS);
                } catch (InterruptedException e) {
                    // An interrupt ends the loop early but still falls through to the close and
                    // the exit event.
                    break;
                }
            }
        }
        // Runs even when open failed, closing any reader left by this or an earlier open.
        if (mReader != null) {
            mReader.SDT_ClosePort();
        }
        // Posted on every path, including a failed open.
        EventBus.getDefault().post(new ReportReadcardThreadExitEvent());
    }

    private void log(String text, int code) {
        Log.d(TAG, text);
        // Each line goes both to logcat and to EventBus subscribers with its return code.
        EventBus.getDefault().post(new AppendLogEvent(text, code));
    }
}
