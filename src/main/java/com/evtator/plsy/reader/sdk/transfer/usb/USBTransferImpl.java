/*
 * USB link that classifies the device at open into one of four ReaderType modes by vendor and
 * product id and endpoint count, then routes each frame through the matching bulk or control
 * transfer. send and recv hand single frames to the synchronized sendFrame and recvFrame, which
 * take the mode from mReaderType unless setTempReaderType has set a non-UNKNOWN override. A
 * message is limited to one 64-byte report, and USB_OLDSAM sends a 7-byte head frame and the body
 * on separate endpoints. open must succeed first, since the frame methods use the mInterface and
 * mConnection it sets.
 */
package com.evtator.plsy.reader.sdk.transfer.usb;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.SystemClock;
import android.util.Log;

import com.evtator.plsy.reader.sdk.common.ErrorCode;
import com.evtator.plsy.reader.sdk.transfer.common.TransferImpl;
import com.evtator.plsy.reader.sdk.transfer.intf.IUSBTransfer;

public class USBTransferImpl extends TransferImpl implements IUSBTransfer {
    private final static String TAG="USBTransferImpl";
    /**
     * Largest message send accepts and smallest buffer recv accepts, in bytes.
     */
    private final int REPORT_SIZE = 64;
    
    private final int USB_VID = 1024;
    private final int USB_PID = 50010;
    
    private final int HID_VID = 1061;
    private final int HID_PID = 33113;

    private final int DEF_INT_TIMEOUT = 1000;
    private final int DEF_CTRL_TIMEOUT = 2000;

    /**
     * Hides the inherited public mSendTimeout; sendFrame reads this private 1000 ms value, so
     * writes to the inherited field do not affect USB writes.
     */
    private int mSendTimeout = DEF_INT_TIMEOUT;
    
    private UsbInterface mInterface;
    private UsbDeviceConnection mConnection;

    /**
     * Set by open and kept until the next open; close does not reset it.
     */
    private ReaderType mReaderType = ReaderType.UNKNOWN;
    /**
     * UNKNOWN means no override; any other value replaces mReaderType for endpoint routing in
     * sendFrame and recvFrame, but not for the head split in send.
     */
    private ReaderType mTmpReaderType = ReaderType.UNKNOWN;

    private final int RETRY_READ_TIMES = 1;
    
    @Override
    public int open(UsbManager usbManager, UsbDevice usbDevice) {
    	int result;
        if (usbManager == null || usbDevice == null) {
            String err = "UsbManager(" + usbManager + ")" +", \r\n";
            err += "UsbDevice(" + usbDevice +")";
            Log.e(TAG,err);
            return ErrorCode.ErrCodeCommon_E_ObjIsNull;
        }
        int intfCount = usbDevice.getInterfaceCount();
        if (1 != intfCount) {//仅支持一个接口
            Log.e(TAG,"GetInterfaceCount error, count:"+intfCount);
            return ErrorCode.ErrCodeUSB_E_UNWANTED_INTERFACE_COUNT;
        }
        mInterface = usbDevice.getInterface(0);
        int vid = usbDevice.getVendorId();
        int pid = usbDevice.getProductId();
        int edpCount = mInterface.getEndpointCount();
        // Endpoint count picks the mode: the USB ids with 2 endpoints give USB and with 4 give
        // USB_OLDSAM, the HID ids with 1 give HID_CTRL and with 2 give HID_INT; matching ids with
        // any other count leave mReaderType unchanged and still open the device.
        if ((USB_VID == vid) && (USB_PID == pid)) {
            if (2 == edpCount) {
                mReaderType = ReaderType.USB;
            } else if (4 == edpCount) {
                mReaderType = ReaderType.USB_OLDSAM;
            }
        } else if ((HID_VID == vid) && (HID_PID == pid)) {
        	if (1 == edpCount) {
                //控制传输，超时时间为2s
                mReaderType = ReaderType.HID_CTRL;
                // Nothing resets this value, so the 2000 ms receive timeout stays in mRecvTimeout
                // after a later open in another mode.
                mRecvTimeout = DEF_CTRL_TIMEOUT;
            } else if (2 ==edpCount) {
                //中断传输，超时时间为1s
                mReaderType = ReaderType.HID_INT;
            }
        } else {
            // Unmatched ids return before openDevice, so no connection is opened.
            return ErrorCode.ErrCodeUSB_E_VID_PID_NOT_MATCH;
        }
        UsbDeviceConnection conn = usbManager.openDevice(usbDevice);
        // claimInterface is called with force set to true, so the claim proceeds even if a kernel
        // driver is bound to the interface.
        if ((conn != null) && conn.claimInterface(mInterface, true)) {
            if(this.isDebug()) {
                Log.d(TAG,"open SUCCESS:mReaderType is "+mReaderType.toString());
            }
            mConnection = conn;
             //判断是USB设备还是HID设备
            if(mReaderType.toString().contains("USB")){
                // Success returns 1 when the type's string form contains "USB" and 0 otherwise,
                // which lets callers tell the bulk USB family from the HID family.
                result = 1;
             }else{
                result = 0;
             }
        } else {            
        	mConnection = null;
        	if(this.isDebug()) {
        		Log.e(TAG,"open FAIL");
        	}
            result = ErrorCode.ErrCodeCommon_E_OPEN_FAIL;
        }
        return result;
    }

    @Override
    public int close() {
        int result = 0;
        if (mConnection != null) {
            // The interface is released before the connection closes, and both are cleared so
            // later frame calls return ObjIsNull; close without an open connection just returns 0.
            mConnection.releaseInterface(mInterface);
            mConnection.close();
            mInterface = null;
            mConnection = null;
        }
        return result;
    }

    /**
     * Writes one frame and returns the transferred byte count, turning any negative result into
     * WriteDataFail. head matters only for USB_OLDSAM, where the head goes to endpoint 1 and the
     * body to endpoint 3; USB and HID_INT write to endpoint 1 and HID_CTRL uses a control
     * transfer. An UNKNOWN type matches no case and returns 0.
     */
    private synchronized int sendFrame(byte[] sndBytes, boolean head) {
        int len = 0;
        String debug = "";
        if (mInterface == null || sndBytes == null) {
            return ErrorCode.ErrCodeCommon_E_ObjIsNull;
        }
        ReaderType readerType = mReaderType;
        if (!mTmpReaderType.equals(ReaderType.UNKNOWN)) {
            readerType = mTmpReaderType;
        }
        switch (readerType) {
            case USB:
                UsbEndpoint usb_edp = mInterface.getEndpoint(1);
                len = mConnection.bulkTransfer(usb_edp, sndBytes, sndBytes.length, mSendTimeout);
                debug = "bulkTransfer";
                break;
            case USB_OLDSAM:
                int index = 3;
                if (head) {
                    index = 1;
                }     
                UsbEndpoint usbold_edp = mInterface.getEndpoint(index);
                len = mConnection.bulkTransfer(usbold_edp, sndBytes, sndBytes.length, mSendTimeout);
                debug = "bulkTransfer";
                break;
            case HID_CTRL:
                len = mConnection.controlTransfer(0x21, 0x09, 0x200, 0, sndBytes, sndBytes.length, mSendTimeout);
                debug = "controlTransfer";
                break;
            case HID_INT:
                UsbEndpoint hid_edp = mInterface.getEndpoint(1);
                len =  mConnection.bulkTransfer(hid_edp, sndBytes, sndBytes.length, mSendTimeout);
                debug = "bulkTransfer";
                break;
            default:
                break;
        }
        if (len < 0) {
            len = ErrorCode.ErrCodeCommon_E_WriteDataFail;
            if(this.isDebug()) {
                Log.e(TAG,"sendFrame call "+debug+" ret="+len);
            }
        }
        return len;
    }

    /**
     * Reads one frame with the effective receive timeout and returns its length, or 0 if the
     * transfer returned 0 or an UNKNOWN type matched no case. A raw -3 is reported as
     * ReadHeaderFail and every other negative as WaitResponseTimeOut. USB and HID_INT read
     * endpoint 0; USB_OLDSAM reads the head from endpoint 0 and the body from endpoint 2.
     */
    private synchronized int recvFrame(byte[] recvBytes, boolean head) {
        int len = 0;
        String debug = "";
        if (mInterface == null) {
            return ErrorCode.ErrCodeCommon_E_ObjIsNull;
        }
        ReaderType readerType = mReaderType;
        if (!mTmpReaderType.equals(ReaderType.UNKNOWN)) {
            readerType = mTmpReaderType;
        }

        int recvTimeout = this.getRecvTimeout();

        switch (readerType) {
            
            case USB:
                UsbEndpoint usb_edp = mInterface.getEndpoint(0);
                len = mConnection.bulkTransfer(usb_edp, recvBytes, recvBytes.length, recvTimeout);
                debug = "bulkTransfer";
                break;
            case USB_OLDSAM:
                int index = 0;
                if (!head) {
                    index = 2;
                }
                UsbEndpoint usbold_edp = mInterface.getEndpoint(index);
                len =  mConnection.bulkTransfer(usbold_edp, recvBytes, recvBytes.length, recvTimeout);
                debug = "bulkTransfer";
                break;
            case HID_CTRL: 
            	if (head) {
                    // In HID_CTRL mode a head read waits 1 ms before the control transfer; body
                    // reads start at once.
                    SystemClock.sleep(1);
                }
            	
                len = mConnection.controlTransfer(0xA1, 0x01, 0x0100, 0, recvBytes, recvBytes.length, recvTimeout);
                debug = "controlTransfer";
                break;
            case HID_INT:
                UsbEndpoint hid_edp = mInterface.getEndpoint(0);
                len =  mConnection.bulkTransfer(hid_edp, recvBytes, recvBytes.length, recvTimeout);
                debug = "bulkTransfer";
                break;
            default:
                break;
        }

        if (len <= 0) {

            if (len < 0) {
                if(this.isDebug()) {				            	
                	Log.e(TAG,"recvFrame call "+debug+" ret="+ len +",retry_times="+RETRY_READ_TIMES);
                }
                if (len == -3) {
                    len = ErrorCode.ErrCodeCommon_E_ReadHeaderFail;
                } else {
                    len = ErrorCode.ErrCodeCommon_E_WaitResponseTimeOut;
                }
            }            
        }
        return len;
    }


    private int clear() {
        long start = SystemClock.uptimeMillis();
        byte[] rbuf = new byte[64];
        int totalLen = 0;
        int oriRecvTimeout = mRecvTimeout;
        mRecvTimeout = 10;
        
        while (true) {
            int len = recv(rbuf, 0);
            if (len <= 0) {
                break;
            }
            totalLen += len;
        }
        if (totalLen > 0) {
            Log.d(TAG, "clear read " +totalLen+ "bytes");
        }
        mRecvTimeout = oriRecvTimeout;
        long end = SystemClock.uptimeMillis();
        Log.d(TAG, "clear used " + (end - start) + "ms");
        return 0;
    }

    @Override
    public int send(byte[] sndBytes) {
        int result;
        int len = -1;
        int len1 = 0;
        int len2 = 0;
        int offset = 0;
        int srclen = sndBytes.length;
        
        // Oversized messages are rejected before anything is written, e.g. 65 bytes returns
        // InBufferTooLong.
        if (srclen > REPORT_SIZE) {
            return ErrorCode.ErrCodeCommon_E_InBufferTooLong;
        }
        // The split follows mReaderType alone; for USB_OLDSAM sndBytes must hold at least 7 bytes
        // or arraycopy throws, and a short or failed head write returns its count or error without
        // sending the body.
        if (ReaderType.USB_OLDSAM.compareTo(mReaderType) == 0) {
            //发送第一个传输消息帧
            len1 = 7;
            byte[] headBuf = new byte[len1];
            System.arraycopy(sndBytes, 0, headBuf, 0, len1);
            len = sendFrame(headBuf, true);
            if (len < len1) {
                return len;
            } else {
                offset += len1;
                srclen -= len1;
            }
        }
 
        // Example: a 20-byte USB_OLDSAM command sends a 7-byte head, then a 13-byte body, and
        // returns 7 + 13 = 20; in the other modes len1 stays 0 and the whole message goes out as
        // the body.
        byte[] bodyBuf = new byte[srclen];
        System.arraycopy(sndBytes, offset, bodyBuf, 0, srclen);
        //发送第二个传输消息帧
        len = sendFrame(bodyBuf, false);
        if (len < 0) {
            return len;
        } else {
            len2 = len;
            len = len1 + len2;
        }
        result = len;
        mReadCardTimes = 0;
        printBytesArr("send", sndBytes, len);
        return result;
    }

    @Override
    public int recv(byte[] recvBytes, int recvTimes) {
        // The buffer must hold a full 64-byte report; anything shorter returns InBufferTooShort
        // before any read.
        if (recvBytes.length < REPORT_SIZE) {  
            return ErrorCode.ErrCodeCommon_E_InBufferTooShort;
        }
        int len = 0;
        // Any positive recvTimes marks a head read, which lands in a scratch buffer; only the
        // received bytes are copied, so recvBytes past len keeps its old contents, and it is
        // untouched on zero or error.
        boolean head = recvTimes > 0;
               
            if (head) {
                byte[] buf = new byte[recvBytes.length];
                len += recvFrame(buf, head);
                if (len > 0) {
                    System.arraycopy(buf, 0, recvBytes, 0, len);
                }
            } else {
                len = recvFrame(recvBytes, head);
            }
                   
            // Zero and error results go straight back to the caller without a dump.
            if (len > 0) {
                printBytesArr("recv",recvBytes,len);
            }
            
        return len;
    }

    @Override
    public int recv(byte[] recvBytes) {
        // A plain recv is always a body read.
        return recv(recvBytes, 0);
    }

    @Override
    public void setTempReaderType(ReaderType tempReaderType) {
        // Passing ReaderType.UNKNOWN drops the override; otherwise it survives close and reopen.
        mTmpReaderType = tempReaderType;
    }

    @Override
    public ReaderType getReaderType() {
        // Returns the type detected at open, never the temporary override.
        return mReaderType;
    }
}
