/*
 * Builds command frames for a serial-attached reader and exchanges them through the inherited
 * mFrame, which the constructor sets to a serial frame. Opening checks device-model authorization
 * first, then opens the frame, then runs the inherited auth check. Each command method fills a
 * buffer whose first byte counts the filled bytes, the second holds a command code and the third
 * is 0xff, followed by parameters. It sends that buffer with typeASendFrame, reads the reply with
 * typeARecvFrame and turns the first reply bytes into 0, a byte count or an error code. Any
 * negative send or receive result is returned unchanged.
 */
package com.evtator.plsy.reader.sdk.serial;

import android.util.Log;

import com.evtator.plsy.device.sdk.DeviceInfo;
import com.evtator.plsy.device.sdk.DeviceModel;
import com.evtator.plsy.reader.sdk.common.AuthWay;
import com.evtator.plsy.reader.sdk.common.Common;
import com.evtator.plsy.reader.sdk.common.CommonReader;
import com.evtator.plsy.reader.sdk.common.ErrorCode;
import com.evtator.plsy.reader.sdk.frame.serial.SerialFrameImpl;

import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class SerialReader extends CommonReader {

    private static final String TAG = "SerialReader";
    /**
     * Gates the logcat output in openDevice and setSAMPower.
     */
    private boolean is_debug = false;
    /**
     * Null until a debug write creates it; closed in closeDevice.
     */
    private FileWriter mLogWriter;

    public SerialReader() {
        mFrame = new SerialFrameImpl();
    }

    /**
     * When authorization is by device model and the model is still unknown, the model error is
     * returned before the port is touched. A negative open result is returned as is; otherwise the
     * result comes from checkAuth.
     */
    public int openDevice(String portName, int baudRate){
        if (is_debug) {
            Log.d(TAG, "To openDevice(" + portName + "," + baudRate + ")");
        }
        /*再检查一下是否识别设备，假如经过一次尝试后已更新设备信息，此时再检查*/
        if (Common.authWay.equals(AuthWay.BY_DEVMODEL) && DeviceInfo.getDeviceModel().equals(DeviceModel.UNKNOWN)) {
            return ErrorCode.ErrCodeCommon_E_UnauthBymodel;
        }
        int ret = mFrame.open(portName, baudRate);
        if (is_debug) {
            Log.d(TAG, "openDevice ret=" + ret);
        }
        if (ret < 0) {
            return ret;
        }
        return checkAuth();
    }

    /**
     * The frame's close result is returned even if closing the log writer throws, since that
     * exception is only printed.
     */
    public int closeDevice() {
        int ret = mFrame.close();
        if (mLogWriter != null) {
            try {
                mLogWriter.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return ret;
    }

    private void writeLog(String log) {
        if (!is_debug) return;
        if (mLogWriter == null) {
            try {
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
                String timeStr = simpleDateFormat.format(new Date(System.currentTimeMillis()));
                mLogWriter = new FileWriter("/sdcard/serialReader.log_" + timeStr);
            } catch (IOException e) {
                e.printStackTrace();
                return;
            }
        }
        try {
            mLogWriter.write(log);
        } catch (IOException e) {
            e.printStackTrace();
        }

    }
    /**
     * Sends command 0x38 with 0xff as both parameter bytes; only four of the 32 buffer bytes are
     * set. It returns 0 for A_ACK_SUCCESS then 0xff, the Type A abnormal-response code for
     * A_ACK_FAIL then 0xff, and a state-word error for any other reply.
     */
    public int closeFieldStrength() {
        int ret = 0;
        byte buf[] = new byte[32];
        byte recv[] = new byte[REPORT_SIZE];
        buf[0] = 0x04;
        buf[1] = 0x38;
        buf[2] = (byte) 0xff;
        buf[3] = (byte) 0xff;

        ret = mFrame.typeASendFrame(buf);
        if (ret < 0) {
            return ret;
        }

        ret = mFrame.typeARecvFrame(recv);
        if (ret < 0) {
            return ret;
        }


        if (recv[0] == A_ACK_SUCCESS && recv[1] == (byte) 0xff) {
            return 0;
        } else if (recv[0] == A_ACK_FAIL && recv[1] == (byte) 0xff) {
            return ErrorCode.ErrCodeCommon_E_TypeAResponseAbnormal;
        } else {
            return ErrorCode.ErrCodeCommon_E_ResponseStateWordErr;
        }
    }

    /**
     * Power is checked before any I/O, so only 0 or 1 is ever sent as the fourth byte of command
     * 0x91. Reply handling matches closeFieldStrength, and the result is logged when debugging.
     */
    public int setSAMPower(int power) {
        if (is_debug) {
            Log.d(TAG, "setSAMPower(" + power + ")" );
        }
        int ret = 0;
        byte buf[] = new byte[32];
        byte recv[] = new byte[REPORT_SIZE];
        /*0：断电 1：上电*/
        if ((power != 0) && (power != 1)) {
            return ErrorCode.ErrCodeCommon_E_SetSAMPowerParamErr;
        }
        buf[0] = 0x04;
        buf[1] = (byte) 0x91;
        buf[2] = (byte) 0xff;
        buf[3] = (byte) power;

        ret = mFrame.typeASendFrame(buf);
        if (ret < 0) {
            return ret;
        }

        ret = mFrame.typeARecvFrame(recv);
        if (ret < 0) {
            return ret;
        }


        if (recv[0] == A_ACK_SUCCESS && recv[1] == (byte) 0xff) {
            ret = 0;
        } else if (recv[0] == A_ACK_FAIL && recv[1] == (byte) 0xff) {
            ret = ErrorCode.ErrCodeCommon_E_TypeAResponseAbnormal;
        } else {
           ret = ErrorCode.ErrCodeCommon_E_ResponseStateWordErr;
        }
        if (is_debug) {
            Log.d(TAG, "ret=" + ret );
        }
        return ret;
    }

    /**
     * Sends command 0x32 with card type, voltage and baud rate. It treats the receive result as
     * the reply length and returns the count of ATR bytes copied into cardParam.
     */
    public int PSAMReadATR(byte card_type, byte voltage_type, byte baudrate, byte[] cardParam) {
        int ret = 0;
        byte buf[] = new byte[32];
        byte recv[] = new byte[REPORT_SIZE];
        buf[0] = 0x06;
        buf[1] = (byte) 0x32;
        buf[2] = (byte) 0xff;
        buf[3] = card_type;
        buf[4] = voltage_type;
        buf[5] = baudrate;

        ret = mFrame.typeASendFrame(buf);
        if (ret < 0) {
            return ret;
        }

        ret = mFrame.typeARecvFrame(recv);
        if (ret < 0) {
            return ret;
        }


        // The reply must echo 0x32, 0xff and be longer than 4. Three is subtracted and that many
        // bytes from index 2 are copied, e.g. a 12-byte reply gives 9 bytes, recv[2] through
        // recv[10].
        if (recv[0] == 0x32 && recv[1] == (byte) 0xff) {
            if (ret > 4) {
                ret = ret - 3;
            } else {
                return ErrorCode.ErrCodeCommon_E_TypeAResponseAbnormal;
            }
        } else {
            return ErrorCode.ErrCodeCommon_E_ResponseStateWordErr;
        }

        // Checked before copying, so a short caller buffer gets an error instead of an
        // ArrayIndexOutOfBoundsException.
        if (cardParam.length < ret) {
            return ErrorCode.ErrCodeCommon_E_InBufferTooShort;
        }
        System.arraycopy(recv, 2, cardParam,0 , ret);
        return ret;
    }

    /**
     * Frames the APDU after a 4-byte header of length, command 0x33, 0xff and card type. For
     * example, a 5-byte APDU gives buf[0] = 9 with its bytes at buf[4] through buf[8]. The reply
     * is read into a buffer 3 bytes longer than recv.
     */
    public int PSAMSendCMD(byte card_type, byte[] send, byte[] recv) {

        int ret = 0;
        byte buf[] = new byte[send.length + TypeAHeader.length + 5];
        byte tmpBuf[] = new byte[recv.length + 3];
        buf[0] = (byte) (send.length + 4);
        buf[1] = 0x33;
        buf[2] = (byte) 0xff;
        buf[3] = card_type;
        System.arraycopy(send, 0, buf, 4, send.length);

        ret = mFrame.typeASendFrame(buf);
        if (ret < 0) {
            return ret;
        }

        ret = mFrame.typeARecvFrame(tmpBuf);
        if (ret < 0) {
            return ret;
        }

        // Same length rule as PSAMReadATR: a 7-byte reply echoing 0x33, 0xff yields 4 bytes,
        // copied from tmpBuf[2] into recv.
        if (tmpBuf[0] == 0x33 && tmpBuf[1] == (byte) 0xff) {
            if (ret > 4) {
                ret = ret - 3;
            } else {
                return ErrorCode.ErrCodeCommon_E_TypeAResponseAbnormal;
            }
        } else {
            return ErrorCode.ErrCodeCommon_E_ResponseStateWordErr;
        }
        if (recv.length < ret) {
            return ErrorCode.ErrCodeCommon_E_InBufferTooShort;
        }
        System.arraycopy(tmpBuf, 2, recv,0, ret );
        return ret;
    }

    /**
     * Returns 0, not a byte count, and only when the reply is 0x34, 0xff, 0xff. A correct echo
     * with any other third byte is an abnormal response, and any other reply is a state-word
     * error.
     */
    public int PSAMPowerOff(byte card_type) {
        int ret = 0;
        byte buf[] = new byte[32];
        byte recv[] = new byte[REPORT_SIZE];
        buf[0] = (byte) 0x04;
        buf[1] = (byte) 0x34;
        buf[2] = (byte) 0xff;
        buf[3] = card_type;

        ret = mFrame.typeASendFrame(buf);
        if (ret < 0) {
            return ret;
        }

        ret = mFrame.typeARecvFrame(recv);
        if (ret < 0) {
            return ret;
        }

        if (recv[0] == 0x34 && recv[1] == (byte) 0xff) {
            if (recv[2] == (byte) 0xff) {
                ret = 0;
            } else {
                ret = ErrorCode.ErrCodeCommon_E_TypeAResponseAbnormal;
            }
        } else {
            ret =  ErrorCode.ErrCodeCommon_E_ResponseStateWordErr;
        }
        return ret;
    }

}
