/*
 * Wraps an ITransfer connection with two framed protocols. Type A frames are 55 AA, a length byte
 * counting the bytes after it, and a trailing XOR byte; type B frames start with a five-byte
 * header and a big-endian two-byte length. Both receive methods poll for the header, retrying
 * every DelayToRetry ms until TimeoutToRead runs out, then read the rest piece by piece, check
 * that the XOR comes to zero and copy the payload out. Negative results are ErrorCode values, and
 * mTrans must be non-null before any call.
 */
package com.evtator.plsy.reader.sdk.frame.common;

import android.bluetooth.BluetoothDevice;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.SystemClock;
import android.util.Log;

import com.evtator.plsy.reader.sdk.common.ErrorCode;
import com.evtator.plsy.reader.sdk.common.ReaderLog;
import com.evtator.plsy.reader.sdk.frame.intf.IFrame;
import com.evtator.plsy.reader.sdk.transfer.intf.ITransfer;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class CommonFrameImpl implements IFrame{
    private static final String TAG = "CommonFrameImpl";
	/**
	 * Nothing in this class assigns it, so it must be set before any open, send or receive.
	 */
	protected ITransfer mTrans;
	protected final static int BASE_REPORT_SIZE = 64;
	/**
	 * Size of each follow-on receive buffer and of the whole type A frame buffer; with the default
	 * 64, a type A length byte above 61 is rejected.
	 */
	protected int REPORT_SIZE = BASE_REPORT_SIZE;
	protected final static int TypeBDataLenSize = 2;
	protected final static byte[] TypeAHeader = {(byte)0x55,(byte)0xAA};
	protected final static byte[] TypeBHeader = {(byte)0xAA,(byte)0xAA,(byte)0xAA,(byte)0x96,(byte)0x69};
	protected final long TimeoutToRead = 1000;
	protected final long DelayToRetry = 100;
	protected boolean isDebug = false;
	/**
	 * When true, the first read in recvSomeLengthData uses a REPORT_SIZE buffer, so that read can
	 * return more bytes than were asked for.
	 */
	private boolean mUseReportSizeWhenRecv = false;
	public boolean isUseReportSizeWhenRecv() {
		return mUseReportSizeWhenRecv;
	}

	public void setUseReportSizeWhenRecv(boolean mUseReportSizeWhenRecv) {
		this.mUseReportSizeWhenRecv = mUseReportSizeWhenRecv;
	}

	/**
	 * Milliseconds to sleep before each follow-on recv in both receive paths; 0 or less means no
	 * pause.
	 */
	protected int mReadPackInterval = 0;

	// open() - 打开连接
	@Override
	public int open(String ip,int port) {
		if(isDebug) {
			Log.d(TAG, "To openDevice(" + ip + "," + port + ")");
		}
		int iRet = mTrans.open(ip, port);
		if (isDebug) {
			Log.d(TAG, "openDevice ret=" + iRet);
		}
		return iRet;
    }

    @Override
    public int open(UsbManager usbManager, UsbDevice usbDevice) {
		return mTrans.open(usbManager, usbDevice);
    }

    @Override
    public int open(BluetoothDevice btDevice){
		return mTrans.open(btDevice);
	}

	// close()
	@Override
	public int close() {
		return mTrans.close();
	}
	
	public void writeLog(String logMsg)
	{
		if (isDebug()) {
			ReaderLog.getInstance().writeLog(logMsg);
		}
	}

	/**
	 * Gathers dataLen bytes by repeated recv calls, each later call using a buffer sized to what
	 * is still missing. For example, with dataLen 7 and a first read of 4, it copies 4 bytes at
	 * offset 0, then reads into a 3-byte buffer copied at offset 4. A read of 0 repeats; a
	 * negative read replaces the count and is returned.
	 */
	private int recvSomeLengthData(byte[] recvData, int dataLen)
	{
		int recvLoopTime = 0, iRecvTotalLen = 0;
		byte[] recvBuffer = new byte[isUseReportSizeWhenRecv()?REPORT_SIZE:dataLen];
		while (true) {
			recvLoopTime = mTrans.recv(recvBuffer, dataLen);
			if (recvLoopTime < 0) {
				iRecvTotalLen = recvLoopTime;
				break;
			} else if ( recvLoopTime > 0 ){
				System.arraycopy(recvBuffer,0,recvData,iRecvTotalLen,recvLoopTime<=recvBuffer.length?recvLoopTime:recvBuffer.length);
				iRecvTotalLen += recvLoopTime;
			}
			if (iRecvTotalLen >= dataLen || recvLoopTime == -1) {
				break;
			}
			recvBuffer = new byte[dataLen - iRecvTotalLen];
		}
		
		return iRecvTotalLen;
	}

	/**
	 * XOR of len bytes from start; a region ending with its own XOR byte comes to 0, which both
	 * receivers test. For example, 01 02 gives 03, and 01 02 03 gives 0.
	 */
	protected byte CalcCheckSum(byte[] buf, int start, int len) {
		byte iRet = 0x00;
		int i;
		for (i = 0; i < len; i++) {
			iRet = (byte) (iRet ^ buf[start + i]);
		}
		return iRet;
	}

	// typeBSendFrame() - 发送I类卡类数据
	@Override
	public int typeBSendFrame(byte[] bInData ) {
		ByteBuffer frameBuffer = ByteBuffer.allocate(TypeBHeader.length
				+ bInData.length);
		frameBuffer.put(TypeBHeader, 0, TypeBHeader.length);
		frameBuffer.put(bInData, 0, bInData.length);
		int iRet = mTrans.send(frameBuffer.array());
		if (iRet < frameBuffer.capacity()) {
			iRet = ErrorCode.ErrCodeCommon_E_WriteDataFail;
		}
		return iRet;
	}

	@Override
	public int typeBRecvFrame(byte[] bOutData) {
		return typeBRecvFrame(bOutData, true);
	}
	
    @Override
    public int typeBRecvFrame(byte[] bOutData, boolean verifyXor) {
        // The frame is assembled in a buffer the size of bOutData, so bOutData must hold header,
        // length and body, not just the payload.
        ByteBuffer frameBuffer = ByteBuffer.allocate(bOutData.length);

        byte[] recvBuffer = new byte[REPORT_SIZE];
        int loopTime = 0;
        int iRecvLen;
        int iRecvTotalLen = 0;
		long timeToRead = SystemClock.uptimeMillis();
        byte[] btCompare = new byte[TypeBHeader.length];
        // Read until the header is found or the time runs out
        while (true) {
            // Seven bytes cover the five-byte header plus the two-byte length.
            iRecvLen = recvSomeLengthData(recvBuffer, 7);
            if (iRecvLen < 0) {
                return iRecvLen;
            }
            // Skip data starting with 0x00
            for (loopTime = 0; loopTime < iRecvLen; loopTime++) {
                if (recvBuffer[loopTime] != 0) {
                    break;
                }
            }
            System.arraycopy(recvBuffer, loopTime, frameBuffer.array(), iRecvTotalLen,
                    iRecvLen - loopTime);
            iRecvTotalLen += iRecvLen - loopTime;
            frameBuffer.order(ByteOrder.BIG_ENDIAN);
            // Leaves the position at 5, where getShort below reads the length.
            frameBuffer.get(btCompare, 0, btCompare.length);
            ByteBuffer bufferCompare = ByteBuffer.wrap(btCompare);
            ByteBuffer bufferHeader = ByteBuffer.wrap(TypeBHeader);
            if (bufferCompare.compareTo(bufferHeader) == 0) {
                break;
            }
            long curTime = SystemClock.uptimeMillis();
            // Read test time out
            if (curTime - timeToRead >= TimeoutToRead) {
                return ErrorCode.ErrCodeCommon_E_ReadHeaderFail;
            }
            iRecvTotalLen = 0;
            ((Buffer) frameBuffer).clear();
            SystemClock.sleep(DelayToRetry);
        }
        int iLen = frameBuffer.getShort();
        // 0xC0FF read as a signed short is negative, so this case must be tested before iLen < 0;
        // it returns 9 bytes straight from recvBuffer, with no further read and no XOR check.
        if (iLen == (short) 0xC0FF) {
            // Just return successful data
            System.arraycopy(recvBuffer, 0, bOutData, 0,
                    TypeBHeader.length + TypeBDataLenSize + 1 + 1);
            return TypeBHeader.length + TypeBDataLenSize + 1 + 1;
        } else if (iLen < 0) {
            return ErrorCode.ErrCodeCommon_E_DataLen;
        } else if (iLen + TypeBHeader.length + TypeBDataLenSize > frameBuffer.capacity()) {
            return ErrorCode.ErrCodeCommon_E_DataLen;
        }
        // Read total data piece by piece
        while (iRecvTotalLen < iLen + TypeBHeader.length + TypeBDataLenSize) {
            if (mReadPackInterval>0)
            	SystemClock.sleep(mReadPackInterval);
            iRecvLen = mTrans.recv(recvBuffer);
            if (iRecvLen > 0) {
                if (bOutData.length - iRecvTotalLen < iRecvLen)
                    iRecvLen = bOutData.length - iRecvTotalLen;
                if (iRecvLen > 0) {
                    System.arraycopy(recvBuffer, 0, frameBuffer.array(),
                            iRecvTotalLen, iRecvLen);
                    iRecvTotalLen += iRecvLen;
                }
            } else {
                return ErrorCode.ErrCodeCommon_E_ReadMoreDataFail;
            }
        }

        // check the sum of header and data
        if (verifyXor) {
        	 if (iLen + TypeBHeader.length + TypeBDataLenSize > iRecvTotalLen) {
                 return ErrorCode.ErrCodeCommon_E_DataLen;
             }
            // The XOR runs from the length field to the end of the body and leaves out the five
            // header bytes.
            byte checkSum = CalcCheckSum(frameBuffer.array(),
                    TypeBHeader.length, TypeBDataLenSize + iLen);
            if (checkSum != 0) {
                return ErrorCode.ErrCodeCommon_E_ChecksumErr;
            }
        }

        int iRet = iLen - 1; // Subtract the return status
        // Copy the returned data
        if (iRet > 0) {
            // The position is 7 after getShort, so the copy starts right after the length field;
            // an iLen of 0 returns -1 and copies nothing.
            frameBuffer.get(bOutData, 0, iRet);
        }
        return iRet;
    }

	// typeASendFrame() - 第一个字节为数据长度
	@Override
	public int typeASendFrame(byte[] bInData) {
		// bInData[0] is the length byte L, counting the bytes after it including the XOR added
		// here; the frame is 55 AA, then the first L bytes of bInData, then the XOR. For example,
		// {03,10,20} gives 55 AA 03 10 20 CC, since 55^AA^03^10^20 = CC.
		int iLen = (bInData[0] & 0xFF) + 1;
		ByteBuffer frameBuffer = ByteBuffer.allocate(TypeAHeader.length + iLen);
		frameBuffer.put(TypeAHeader);
		frameBuffer.put(bInData, 0, iLen - 1);
		// The checksum covers the header too, so the whole sent frame XORs to zero.
		frameBuffer.put(CalcCheckSum(frameBuffer.array(), 0,
				TypeAHeader.length + iLen - 1));
		int iRet = mTrans.send(frameBuffer.array());
		if (iRet < frameBuffer.capacity()) {
			iRet = ErrorCode.ErrCodeCommon_E_WriteDataFail;
		}
		return iRet;
	}

	@Override
	public int typeARecvFrame(byte[] bOutData) {
		ByteBuffer frameBuffer = ByteBuffer.allocate(REPORT_SIZE);
		byte[] btCompare = new byte[TypeAHeader.length];
		long timeToRead = SystemClock.uptimeMillis();
		int iRecvLen;
		// Read header to begin
		while (true) {
			// Reads the header plus the length byte; with mUseReportSizeWhenRecv this may already
			// bring more of the frame, which the check below accounts for.
			iRecvLen = recvSomeLengthData(frameBuffer.array(),
					TypeAHeader.length + 1);
			if (iRecvLen < 0) {
				return iRecvLen;
			}
			// Compare the header
			frameBuffer.get(btCompare, 0, btCompare.length);
			ByteBuffer bufferCompare = ByteBuffer.wrap(btCompare);
			ByteBuffer bufferHeader = ByteBuffer.wrap(TypeAHeader);
			if (bufferCompare.compareTo(bufferHeader) == 0) {
				break;
			}
			long curTime = SystemClock.uptimeMillis();
			// Read test time out
			if (curTime - timeToRead >= TimeoutToRead) {
				return ErrorCode.ErrCodeCommon_E_ReadHeaderFail;
			}
			((Buffer) frameBuffer).clear();
			SystemClock.sleep(DelayToRetry);
		}
		int iLen = frameBuffer.get() & 0xFF;
		// The whole frame is 3 + iLen bytes and must fit in REPORT_SIZE.
		if (TypeAHeader.length + 1 + iLen > frameBuffer.capacity()) {
			return ErrorCode.ErrCodeCommon_E_DataLen;
		}
		// The timer restarts, giving the rest of the frame 2000 ms.
		timeToRead = SystemClock.uptimeMillis();
		byte[] recvBuffer = new byte[REPORT_SIZE];
		if (iRecvLen < TypeAHeader.length + 1 + iLen) {
			while (true) {
				long curTime = SystemClock.uptimeMillis();
				// Read test time out
				if (curTime - timeToRead > 2000) {
					return ErrorCode.ErrCodeCommon_E_WaitResponseTimeOut;
				}
				if (mReadPackInterval>0)
	            	SystemClock.sleep(mReadPackInterval);
				int loopLen = mTrans.recv(recvBuffer);
				if (loopLen > 0) {
					// Each piece is clamped to the space left in both bOutData and frameBuffer.
					if (bOutData.length - iRecvLen < loopLen)
						loopLen = bOutData.length - iRecvLen;
					if (frameBuffer.capacity() - iRecvLen < loopLen)
						loopLen = frameBuffer.capacity() - iRecvLen;
					if (loopLen > 0) {
						// Copy the returned data
						System.arraycopy(recvBuffer, 0, frameBuffer.array(),
								iRecvLen, loopLen);
						iRecvLen += loopLen;
					}
				} else {
					return ErrorCode.ErrCodeCommon_E_ReadMoreDataFail;
				}
				if (iRecvLen >= TypeAHeader.length + 1 + iLen) {
					break;
				}
			}
		}
		// Packet length 256: keep reading until two receives in a row fail
		if (iLen == 255) {
			int loopRecv = 0, loopRecvCount = 0;
			while (true) {
				if (mReadPackInterval>0)
	            	SystemClock.sleep(mReadPackInterval);
				loopRecv = mTrans.recv(recvBuffer, 0);//不能轻易改动，耗时长的timeout设0
				if (loopRecv >= 0) {
					if (frameBuffer.capacity() - iRecvLen < loopRecv)
						loopRecv = frameBuffer.capacity() - iRecvLen;
					System.arraycopy(recvBuffer, 0, frameBuffer.array(),
							iRecvLen, loopRecv);
					iRecvLen += loopRecv;
					loopRecvCount = 0;
				} else {
					if (loopRecvCount++ >= 1)
						break;
					continue;
				}
			}
			// Trailing 0x00 bytes past the 258-byte minimum frame are not counted. For example,
			// 300 bytes ending in 10 zeros give iLen = 300 - 3 - 10 = 287.
			int zeroCount = 0;
			for (int i = iRecvLen - 1; i >= TypeAHeader.length + 255 + 1; i--) {
				if (frameBuffer.array()[i] == 0) {
					zeroCount++;
				} else {
					break;
				}
			}
			// Eliminate the number of 0x00 at the tail
			iLen = iRecvLen - TypeAHeader.length - 1 - zeroCount;
		}
		// check the sum of header and data
		byte checkSum = CalcCheckSum(frameBuffer.array(), 0,
				TypeAHeader.length + 1 + iLen);
		if (checkSum != 0) {
			return ErrorCode.ErrCodeCommon_E_ChecksumErr;
		}
		iLen = iLen - 1; // Subtract the return status
		if (iLen < 0 || iLen > bOutData.length) {
			return ErrorCode.ErrCodeCommon_E_DataLen;
		}
		// Copy the returned data
		frameBuffer.get(bOutData, 0, iLen);
		return iLen;
	}
	
	@Override
	public boolean isDebug() {
		return isDebug;
	}

	@Override
	public void setDebug(boolean isDebug) {
		this.isDebug = isDebug;
		// Passes the flag on to the transport if one is attached; writeLog writes only while it is
		// on.
		if (mTrans != null) {
			mTrans.setDebug(isDebug);
		}
	}

	@Override
	public ITransfer getTrans() {
		return mTrans;
	}

	@Override
	public int setReadPackInterval(int interval) {
		// Stored without a range check and echoed back.
		this.mReadPackInterval = interval;
		return interval;
	}
}
