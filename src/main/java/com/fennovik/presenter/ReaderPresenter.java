/*
 * Bridges an ID-card reader to React Native JavaScript as the native module IDCardReader. The
 * constructor subscribes this object to the default EventBus and builds a looping ReaderTask, and
 * every start, stop and command call is forwarded to that task. Results travel the other way: each
 * @Subscribe handler turns a posted event into a JavaScript device event through sendEvent. A
 * Bluetooth device must be bound with connectBTDevice before beginStartReadCard will start
 * reading. release ends both the task and the event subscription.
 */
package com.fennovik.presenter;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.facebook.react.uimanager.IllegalViewOperationException;
import com.fennovik.model.AppendLogEvent;
import com.fennovik.model.DeviceParamBean;
import com.fennovik.model.ReportCardRemovedEvent;
import com.fennovik.model.ReportReadACardEvent;
import com.fennovik.model.ReportReadIDCardEvent;
import com.fennovik.model.ReportReadcardThreadExitEvent;
import com.fennovik.model.ReportStartReadcardResultEvent;

import java.util.Arrays;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class ReaderPresenter extends ReactContextBaseJavaModule implements IReaderPresenter {
    private final String TAG = "ReaderPresenter";
    /**
     * Created once in the constructor and never reassigned. Every reader call and the thread-exit
     * handler go through it.
     */
    private ReaderTask mReaderTask;
    /**
     * Bound by connectBTDevice and never cleared here, so once it is set it stays for the module's
     * lifetime.
     */
    private BluetoothDevice BTdevice;

    public ReaderPresenter(@androidx.annotation.NonNull ReactApplicationContext reactContext) {
        super(reactContext);

        // From here until release unregisters, every matching EventBus post reaches the onEvent
        // handlers below.
        EventBus.getDefault().register(this);
        mReaderTask = ReaderTask.create(reactContext, ReaderTask.ReadIDCardMode.loop);
        mReaderTask.init();

    }

    /**
     * With EventBus's default thread mode, each handler runs on the thread that posted the event.
     */
    @Subscribe
    public void onEvent(ReportReadIDCardEvent event) {
        if (event != null) {
            // If the success flag is true but the card info is null, the read is still reported as
            // onReadFail, with no payload.
            if (event.isSuccess() && event.getiDCardInfo() != null) {
                WritableMap map = Arguments.createMap();
                map.putBoolean("isSuccess",event.isSuccess());
                map.putString("name",event.getiDCardInfo().name);
                map.putString("gender",event.getiDCardInfo().gender);
                map.putString("nation",event.getiDCardInfo().nation);
                map.putString("birthday",event.getiDCardInfo().birthday);
                map.putString("address",event.getiDCardInfo().address);
                map.putString("id",event.getiDCardInfo().id);

                sendEvent(getReactApplicationContext(),"onReadSuccess",map);
            } else {
                sendEvent(getReactApplicationContext(),"onReadFail",null);
            }
        }
    }

    @Subscribe
    public void onEvent(ReportCardRemovedEvent event) {
        Log.d(TAG, "onEvent ReportCardRemovedEvent");
        if (event != null) {
            sendEvent(getReactApplicationContext(),"onCardRemoved",null);
        }
    }

    @Subscribe
    public void onEvent(AppendLogEvent event) {
        if (event != null) {
            // Log events without text are dropped; the rest go to JavaScript under the name
            // onCardRemoved2, together with their code.
            if (event.getLog() == null) {
                return;
            }
            WritableMap map = Arguments.createMap();
            map.putString("log",event.getLog());
            map.putInt("code",event.getCode());
            sendEvent(getReactApplicationContext(),"onCardRemoved2",map);
        }
    }

    @Subscribe
    public void onEvent(ReportReadcardThreadExitEvent event) {
        Log.d(TAG, "onEvent ReportReadcardThreadExitEvent");
        if (event != null) {
            // The task is told about the thread exit before JavaScript hears of it.
            mReaderTask.onReaderCardThreadQuited();
            sendEvent(getReactApplicationContext(),"onReaderThreadExitEvent",null);
        }
    }

    @Subscribe
    public void onEvent(ReportStartReadcardResultEvent event) {
        if (event != null) {
            WritableMap map = Arguments.createMap();
            map.putBoolean("isHave_inner_reader",event.isHave_inner_reader());
            map.putInt("errorCode",event.getError_code());
            sendEvent(getReactApplicationContext(),"onStartReadCardResult",map);
        }
    }

    @Subscribe
    public void onEvent(ReportReadACardEvent event) {
        if (event != null) {
            // Failed reads and reads without a serial number emit nothing at all.
            if (event.isSuccess() && event.getCard_sn() != null) {
                WritableMap map = Arguments.createMap();
                // Arrays.toString gives bracketed, comma-separated text; for example, elements 4
                // and 7 become "[4, 7]".
                map.putString("cardSn",Arrays.toString(event.getCard_sn()));
                sendEvent(getReactApplicationContext(),"onReaderStopped",map);
            }
        }
    }

    @Override
    public String getName(){
        // JavaScript finds this module under this name in NativeModules.
        return "IDCardReader";
    }

    @ReactMethod
    public void releaseSource (Callback errorCallback, Callback sucessCallback) {
        // Only IllegalViewOperationException goes to errorCallback; any other exception thrown by
        // release propagates.
        try {
            release ();
            // On success the callback receives code 0 and a message string, the same shape the
            // other bridge methods use.
            sucessCallback.invoke(0,"操作成功");

        } catch (IllegalViewOperationException e) {
            errorCallback.invoke(e.getMessage());

        }
    }

    /**
     * 作为外层功能主动调用的退出接口
     */
    @Override
    public void release () {
        if (mReaderTask != null) {
            mReaderTask.release();
        }
        // After this line, none of the handlers above receives events.
        EventBus.getDefault().unregister(this);
    }

    @ReactMethod
    public void beginStartReadCard (Callback errorCallback, Callback sucessCallback) {
        // Reading over Bluetooth needs a device bound earlier by connectBTDevice; otherwise only
        // errorCallback runs.
        if (BTdevice == null) {
            errorCallback.invoke("没有绑定蓝牙");
            return;
        }

        try {

            // Sets the Bluetooth device type, with read_ab set and with read_fp and read_b_cid
            // cleared.
            DeviceParamBean deviceParam = new DeviceParamBean();
            deviceParam.setDevice_type(DeviceParamBean.DEV_TYPE_BT);
            deviceParam.setRead_fp(false);
            deviceParam.setRead_ab(true);
            deviceParam.setRead_b_cid(false);

            // The bound BluetoothDevice reaches the task through the generic user object.
            deviceParam.setUser_obj(BTdevice);
            this.startReadcard(deviceParam);
            // Success here only means the start call returned. The start outcome reaches
            // JavaScript separately as onStartReadCardResult.
            sucessCallback.invoke(0,"操作成功");

        } catch (IllegalViewOperationException e) {
            errorCallback.invoke(e.getMessage());
        }

    }

    @ReactMethod
    public void connectBTDevice (String deviceId,Callback errorCallback, Callback sucessCallback) {

        // Once a device is bound, deviceId is ignored and success is reported without rebinding.
        if (BTdevice != null) {
            sucessCallback.invoke(0,"绑定成功");
        } else {
            try {

                // 实例化蓝牙适配器
                final BluetoothManager bluetoothService = (BluetoothManager) getReactApplicationContext().getSystemService(Context.BLUETOOTH_SERVICE);
                BluetoothAdapter mBTAdapter = bluetoothService.getAdapter();

                // getRemoteDevice builds a device object for the address without connecting. It
                // throws IllegalArgumentException for a malformed address, which the catch below
                // passes to errorCallback.
                BTdevice = mBTAdapter.getRemoteDevice(deviceId);

                sucessCallback.invoke(0,"操作成功");


            } catch (IllegalViewOperationException | IllegalArgumentException e) {
                errorCallback.invoke(e.getMessage());

            }
        }

    }

    @ReactMethod
    public void hadConnectedBTDevice (Promise promise) {
        // Resolves with the bound device's name and hardware address; if no device is bound, it
        // rejects instead.
        if (BTdevice != null) {
            WritableMap map = Arguments.createMap();
            map.putString("name",BTdevice.getName());
            map.putString("id",BTdevice.getAddress());

            promise.resolve(map);

        } else {
            promise.reject("蓝牙未连接");
        }
    }

    /**
     * 启动读卡设备
     * @param deviceParam 设备参数
     */
    @Override
    public void startReadcard(DeviceParamBean deviceParam) {
        mReaderTask.startReadcard(deviceParam);
    }

    @ReactMethod
    public void stopReadCard (Callback errorCallback, Callback sucessCallback) {
        try {
            stopReadcard();
            sucessCallback.invoke(0,"操作成功");

        } catch (IllegalViewOperationException e) {
            errorCallback.invoke(e.getMessage());

        }
    }

    @Override
    public void stopReadcard() {
        mReaderTask.stopReadcard();
    }

    @Override
    public void sendCmd(int cmd) {
        mReaderTask.sendCmd(cmd);
    }

    /**
     * Emits through RCTDeviceEventEmitter; params is null for events that carry no data.
     */
    private void sendEvent(ReactContext reactContext, String eventName, WritableMap params) {
        reactContext
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit(eventName, params);
    }


}
