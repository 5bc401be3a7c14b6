/*
 * Sends reader commands through the IFrame held in mFrame and turns the replies into return codes
 * and output buffers. Type B frames serve the SAM status and id, card find, select and the data
 * reads; their replies are parsed with byte 2 as the result and the payload from byte 3. Type A
 * frames serve version, beep/LED, card find, block and UL page access, APDU exchange, field and
 * CPU card control, and the program code; their replies are judged on byte 0 with the payload from
 * byte 2. setFrame must be called before any command, and Authenticate runs findIDCard before
 * selectIDCard. Methods return a count or status of zero or more on success, and negative values
 * from the frame layer or ErrorCode on failure.
 */
package com.evtator.plsy.reader.sdk.common;

import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.evtator.plsy.reader.sdk.frame.intf.IFrame;
import com.evtator.plsy.reader.sdk.transfer.intf.IUSBTransfer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.List;

public class CommonReader {
	/**
	 * Ack codes that Type A replies carry in byte 0 when they do not echo the command code.
	 */
	protected static final byte A_ACK_UNSUPPORTED = 0x65;
	protected static final byte A_ACK_FAIL = 0x71;
	protected static final byte A_ACK_SUCCESS = 0x56;
	/**
	 * Buffer size used for every single-report reply; larger reads allocate multiples of it.
	 */
	protected static final int REPORT_SIZE = 64;

	private static final String TAG = "CommonReader";

	private static int BEEP_LED_ACK = 0xC0FF;
    /**
     * Frame layer that all commands go through; it stays null until setFrame, and every command
     * method dereferences it.
     */
    protected IFrame mFrame = null;

	/**
	 * Only its length is used, in the APDU size arithmetic of CPUCardAPDU.
	 */
	protected static final byte[] TypeAHeader = { (byte) 0x55, (byte) 0xAA };
	protected static final byte[] TypeBHeader = {};

    /**
     * Gates Log output, writeLog and printBytesArr; some methods flip it to true for a moment so
     * that unexpected replies are dumped anyway.
     */
    private boolean is_debug = false;

    public boolean isIs_debug() {
        return is_debug;
    }

    public void setIs_debug(boolean is_debug) {
        this.is_debug = is_debug;
    }

    public IFrame getFrame() {
        return mFrame;
    }

    public void setFrame(IFrame mFrame) {
        this.mFrame = mFrame;
    }

    /**
     * Goes to the ReaderLog singleton only while debugging is on.
     */
    private void writeLog(String data){
        if(isIs_debug()){
            ReaderLog.getInstance().writeLog(data);
        }
    }

	private final int REREAD_BCARD_TIMES = 0;
	private final int REREAD_BCARDFP_TIMES = 0;
	/**
	 * Program code sizes: an 8-byte input code, a 16-byte SAM id, and a stored or computed code of
	 * the same 16 bytes (the MD5 digest length).
	 */
	private final int ORIG_PROGRAM_CODE_LEN = 8;
	private final int SAMID_LEN = 16;
	private final int ENCRYPTED_PROGRAM_CODE_LEN = SAMID_LEN;

	public CommonReader() {

	}


	/**
	 * Sends one Type B status request and reads one reply; returns 0 when the result byte is
	 * resultOk, ResponseStateWordErr for any other result, or a negative frame error.
	 */
	public int GetSamStatus() {
        if(is_debug){
            Log.d("CommonReader","GetSamStaus()");
        }

		byte[] recv_buffer = new byte[REPORT_SIZE];
		byte cmd[] = {0x00, 0x03, 0x11, (byte) 0xFF, (byte) 0xED};
		int Nret = mFrame.typeBSendFrame(cmd);
		if (Nret < 0) {
			return Nret;
		}else{
            Nret = mFrame.typeBRecvFrame(recv_buffer, true);
            if(Nret < 0){
                return Nret;
            }
            ByteBuffer buf = ByteBuffer.wrap(recv_buffer);

            // Type B replies hold two leading bytes that are skipped, then the result byte, then
            // the payload.
            buf.get(); //old command type;
            buf.get(); // cmd type;
            byte result = buf.get();//ack_result ;
            if(result == BCardResult.resultOk){
                Nret = 0;
            }else{
                Nret = ErrorCode.ErrCodeCommon_E_ResponseStateWordErr;
            }
            writeLog("GetSamStatus return "+Nret+"\r\n");
            if(is_debug){
                Log.d("CommonReader",""+Nret + " result="+result);
            }
            return  Nret;
        }
	}

	/**
	 * Reads the SAM id reply and copies the payload after the 3-byte header into samid. The return
	 * value is the payload length, Nret - 3, whether or not samid was filled.
	 */
	public int GetSamId(byte[] samid) {
		int Nret = 0;
		byte[] recv_buffer = new byte[REPORT_SIZE];

		byte cmd[] = {0x00, 0x03, 0x12, (byte) 0xFF, (byte) 0xEE};
		Nret = mFrame.typeBSendFrame(cmd);
		if (Nret < 0) {
			return Nret;
		}else{
			Nret = mFrame.typeBRecvFrame(recv_buffer,true);
			if(Nret < 0){
				return Nret;
			}
		}

		// 19 bytes is the 3-byte header plus the 16 bytes that the SAMIDInfo overload decodes.
		if(Nret < 19){
            return ErrorCode.ErrCodeCommon_E_DataLen;
		}

		ByteBuffer buf = ByteBuffer.wrap(recv_buffer);
		buf.order(ByteOrder.LITTLE_ENDIAN);

		buf.get(); //old command type;
		buf.get(); // cmd type;
		
		byte result = buf.get();//ack_result ;
		if(result != BCardResult.resultOk){
            return ErrorCode.ErrCodeCommon_E_ResponseStateWordErr;
		}
		
		// The copy is skipped without error when samid is null or shorter than the payload, so a
		// caller can ask for the length alone.
		if(samid != null && samid.length >= Nret - 3){
			buf.get(samid, 0, Nret - 3);
		}
		
		Nret = Nret - 3;
		writeLog("GetSamId return "+Nret+"\r\n");
		return Nret;
	}

	/**
	 * Gets the raw id into a 64-byte buffer and formats its first 16 bytes as text in recv.SAMID;
	 * on failure recv is left untouched, which checkAuth relies on when it polls for a non-empty
	 * SAMID.
	 */
	public int GetSamId(Info.SAMIDInfo recv) {
		int Nret = 0;
		byte[] recv_buffer = new byte[REPORT_SIZE];
		Nret = GetSamId(recv_buffer);
        if (Nret > 0) {
            ByteBuffer buf = ByteBuffer.wrap(recv_buffer);
            buf.order(ByteOrder.LITTLE_ENDIAN);
            short[] s = new short[2];
            int[] i = new int[3];
            long[] l = new long[3];

            // Little-endian layout: two 16-bit fields, then three 32-bit fields, 2+2+4+4+4 = 16
            // bytes.
            s[0] = buf.getShort();
            s[1] = buf.getShort();
            i[0] = buf.getInt();
            i[1] = buf.getInt();
            i[2] = buf.getInt();

            // read the ints as unsigned values
            l[0] = i[0];
            // For example an int of -1 becomes 0xFFFFFFFF = 4294967295 after adding 2^32.
            if (l[0] < 0) {
                l[0] += 0x100000000L;
            }

            l[1] = i[1];
            if (l[1] < 0) {
                l[1] += 0x100000000L;
            }

            l[2] = i[2];
            if (l[2] < 0) {
                l[2] += 0x100000000L;
            }

            if (recv != null) {
                // The fields are zero-padded to widths 2, 2, 8, 10 and 10 and joined by '.' and
                // '-'; checkAuth later strips these separators.
                recv.SAMID = String.format("%02d.%02d-%08d-%010d-%010d", s[0], s[1], l[0], l[1], l[2]);
            }
        }
		return Nret;
	}

	/**
	 * Hex-dumps the first gLen bytes of barr at error level, and only while is_debug is set.
	 */
	private void printBytesArr(String items, byte[] barr, int gLen){
        if(is_debug){
            String itemsWithCtArr = items + " : ";
            for (int i = 0; i < gLen; i++) {
                itemsWithCtArr += String.format("%02x", barr[i]);
            }
            Log.e("CommonReader", itemsWithCtArr);
        }
	}

	/**
	 * Sends the Type B find request and waits until a recognized result arrives; on success copies
	 * 4 bytes after the header into cardid and returns 0. The 2400-byte buffer leaves room for
	 * large replies.
	 */
	public int findIDCard(byte[] cardid) {
		int Nret = -1;
		byte[] recv_buffer = new byte[2400];
		byte cmd[] = {0x00, 0x03, 0x20, 0x01, 0x22};

		Nret = mFrame.typeBSendFrame(cmd);
		if (Nret < 0) {
			return Nret;
		}else{
			for (;;) {
				Nret = mFrame.typeBRecvFrame(recv_buffer, true);
				if (Nret < 0) {
					// A reply whose header check fails is dropped and the next reply is read.
					if(Nret == ErrorCode.ErrCodeCommon_E_CheckHeaderFail){
                        continue;
					}else{
					    //restore ctt
						mFrame.getTrans().setTempRecvTimeout(0);
						return Nret;
					}
				}
				//restore ctt
				mFrame.getTrans().setTempRecvTimeout(0);
				ByteBuffer buf = ByteBuffer.wrap(recv_buffer);
				buf.get(); // old type:

				buf.get(); // cmd type;
				byte result = buf.get(); // ack result;
				if (result == BCardResult.resultFindBCardSuccess) {
					buf.get(cardid, 0, 4);
					return 0;
				} else if (result == BCardResult.resultFindBCardFail) {
					return ErrorCode.ErrCodeCommon_E_FindBCardFail;
				} else {
					//set ctt
					mFrame.getTrans().setTempRecvTimeout(100);
					// Forces debug on just long enough to dump the exchange, then restores the
					// caller's setting.
					boolean debug = is_debug;
					setIs_debug(true);
					printBytesArr("findIDCard send", cmd, 5);
					printBytesArr("findIDCard recv", recv_buffer, Nret);
					setIs_debug(debug);
				}
			}
		}
	}

	/**
	 * Sends the Type B select request and keeps reading replies until resultOk or
	 * resultSelectBCardFail arrives or the frame layer reports an error; unexpected results are
	 * dumped and the loop reads again.
	 */
	public int selectIDCard(byte[] cardid) {
        if(is_debug){
            Log.d("CommonReader","To selectIDCard");
        }
		int Nret = -1;
		byte[] recv_buffer = new byte[REPORT_SIZE];
		byte cmd1[] = {0x00, 0x03, 0x20, 0x02, 0x21};

		Nret = mFrame.typeBSendFrame(cmd1);
		if (Nret < 0) {
			return Nret;
		}else{
			for (;;) {

				Nret = mFrame.typeBRecvFrame(recv_buffer, true);

				if (Nret < 0) {
					return Nret;
                }else{
                    ByteBuffer buf = ByteBuffer.wrap(recv_buffer);
                    buf.get(); // old type:
                    buf.get(); // cmd type;
                    byte result = buf.get(); // ack result;
                    if (result == BCardResult.resultOk) {
                        // cardid must hold at least 8 bytes.
                        buf.get(cardid, 0, 8);
                        Nret = 0;
                        break;
                    } else if (result == BCardResult.resultSelectBCardFail) {
                        return ErrorCode.ErrCodeCommon_E_SelectBCardFail;
                    } else {
                        boolean debug = is_debug;
                        setIs_debug(true);

                        printBytesArr("selectIDCard send", cmd1, 5);
                        printBytesArr("selectIDCard recv", recv_buffer, Nret);

                        setIs_debug(debug);
                    }
                }

			}
			return Nret;
		}
	}

	/**
	 * Find then select; the 4-byte card id and the 8 bytes returned by select stay local, so only
	 * the status comes back.
	 */
	public int Authenticate() {
		int Nret = 0;
		byte[] cardid = new byte[4];
		byte[] files = new byte[8];
		Nret = findIDCard(cardid);
		if (Nret < 0) {
			return Nret;
		} else {
			Nret = selectIDCard(files);
			return Nret;
		}
	}

	/**
	 * Requests the base message and polls for it for 2000 ms from the send; on resultOk it copies
	 * the payload into baseMsg and returns 0, so the caller gets no length. baseMsg must be at
	 * least Nret - 3 bytes long.
	 */
	public int ReadBaseMsg(byte[] baseMsg) {
        if(is_debug){
            Log.d("CommonReader","ReadBaseMsg()");
        }
		int Nret = -1;
		// 64 * 21 = 1344 bytes for the multi-report reply.
		byte[] recv_buffer = new byte[REPORT_SIZE*21];
		byte cmd[] = {0x00, 0x03, 0x30, 0x01, 0x32};

		Nret = mFrame.typeBSendFrame(cmd);
		if (Nret < 0) {
			return Nret;
		}else{
			long timeStart = SystemClock.uptimeMillis();
			// Gives the reader 200 ms before the first read; this wait counts toward the 2000 ms
			// limit, because timeStart is taken before it.
			SystemClock.sleep(200);
			for (;;) {
				Nret = mFrame.typeBRecvFrame(recv_buffer, true);
				// Header errors mean no usable reply yet; they are retried every 10 ms until 2000
				// ms have passed, and then the header error itself is returned.
				if (Nret == ErrorCode.ErrCodeCommon_E_CheckHeaderFail ||Nret == ErrorCode.ErrCodeCommon_E_ReadHeaderFail) {
					long timeEnd = SystemClock.uptimeMillis();
					long timeInterval = timeEnd - timeStart;
					if (timeInterval >= 2000) {
						return Nret;
					}
					SystemClock.sleep(10);
				}else if (Nret < 0) {
                    if(is_debug){
                        Log.e("CommonReader","ReadBaseMsg typeBRecvFrame ret "+Nret);
                    }
					return Nret;
                }else{
                    ByteBuffer buf = ByteBuffer.wrap(recv_buffer);
                    buf.order(ByteOrder.BIG_ENDIAN);

                    buf.get(); // old type:
                    buf.get(); // cmd type;
                    byte result = buf.get(); // ack result;
                    if (result == BCardResult.resultOk) {
                        // The payload length is the received count minus the 3 header bytes.
                        Nret = Nret - 3;
                        buf.get(baseMsg, 0, Nret);
                        Nret = 0;
                        break;
                    } else if (result == BCardResult.resultReadBCardFail || result == BCardResult.resultBCardAuthSAM_AFail
                            || result == BCardResult.resultSAM_AAuthBCardFail || result == BCardResult.resultUnknownErr
                            || result == BCardResult.resultWrongCmd
                            ) {
                        IUSBTransfer trans = null;
                        if(mFrame.getTrans() instanceof IUSBTransfer){
                            trans =(IUSBTransfer)mFrame.getTrans();
                        }
                        if(trans != null){
                            trans.setTempRecvTimeout(200);
                        }
                        if(trans != null){
                            trans.setTempRecvTimeout(0);
                        }
                        return ErrorCode.ErrCodeCommon_E_ReadBCardFail;
                    } else {
                        // Unexpected result codes are dumped and the loop reads again, ending with
                        // ResponseStateWordErr once 2000 ms have passed.
                        boolean debug = is_debug;
                        setIs_debug(true);
                        printBytesArr("ReadBaseMsg send", cmd, 5);
                        printBytesArr("ReadBaseMsg recv", recv_buffer, Nret);
                        setIs_debug(debug);
                        long timeEnd = SystemClock.uptimeMillis();
                        long timeInterval = timeEnd - timeStart;
                        if (timeInterval >= 2000) {
                            return ErrorCode.ErrCodeCommon_E_ResponseStateWordErr;
                        }
                    }
                }
			}
			return Nret;
		}
	}

    /**
     * Same polling scheme as ReadBaseMsg with a different sub-command and a 64 * 37 = 2368-byte
     * buffer; unlike ReadBaseMsg it touches no receive timeout on a read failure.
     */
    public int ReadBaseFPMsg(byte[] baseMsg) {
        int Nret = -1;
        byte[] recv_buffer = new byte[REPORT_SIZE*37];
        byte cmd[] = {0x00, 0x03, 0x30, 0x10, 0x23};

        Nret = mFrame.typeBSendFrame(cmd);
        if (Nret < 0) {
            return Nret;
        }else{
            long timeStart = SystemClock.uptimeMillis();
            SystemClock.sleep(200);
            for (;;) {
                Nret = mFrame.typeBRecvFrame(recv_buffer, true);
                if (Nret == ErrorCode.ErrCodeCommon_E_CheckHeaderFail ||Nret == ErrorCode.ErrCodeCommon_E_ReadHeaderFail) {
                    long timeEnd = SystemClock.uptimeMillis();
                    long timeInterval = timeEnd - timeStart;
                    if (timeInterval >= 2000) {
                        return Nret;
                    }
                    SystemClock.sleep(10);
                }else if (Nret < 0) {
                    if(is_debug){
                        Log.e("CommonReader","ReadBaseMsg typeBRecvFrame ret "+Nret);
                    }
                    return Nret;
                }else{
                    ByteBuffer buf = ByteBuffer.wrap(recv_buffer);
                    buf.order(ByteOrder.BIG_ENDIAN);

                    buf.get(); // old type:
                    buf.get(); // cmd type;
                    byte result = buf.get(); // ack result;
                    if (result == BCardResult.resultOk) {
                        Nret = Nret - 3;
                        buf.get(baseMsg, 0, Nret);
                        Nret = 0;
                        break;
                    } else if (result == BCardResult.resultReadBCardFail || result == BCardResult.resultBCardAuthSAM_AFail
                            || result == BCardResult.resultSAM_AAuthBCardFail || result == BCardResult.resultUnknownErr
                            || result == BCardResult.resultWrongCmd
                            ) {
                        return ErrorCode.ErrCodeCommon_E_ReadBCardFail;
                    } else {
                        boolean debug = is_debug;
                        setIs_debug(true);
                        printBytesArr("ReadBaseFPMsg send", cmd, 5);
                        printBytesArr("ReadBaseFPMsg recv", recv_buffer, Nret);
                        setIs_debug(debug);
                        long timeEnd = SystemClock.uptimeMillis();
                        long timeInterval = timeEnd - timeStart;
                        if (timeInterval >= 2000) {
                            return ErrorCode.ErrCodeCommon_E_ResponseStateWordErr;
                        }
                    }
                }
            }
            return Nret;
        }
    }

	/**
	 * Reads the reply once, with no retry loop, and returns the count of bytes copied into
	 * baseMsg, 0 when the reader reports resultNoInfo, or an error code.
	 */
	public int ReadNewAppMsg(byte[] baseMsg) {
		if(is_debug){
           Log.d("CommonReader","ReadNewAppMsg()");
        }
		int Nret = 0;
		byte[] recv_buffer = new byte[312 + 8];
		byte cmd[] = {0x00, 0x03, 0x30, 0x03, 0x30};
		Nret = mFrame.typeBSendFrame(cmd);
		if (Nret < 0) {
			return Nret;
		} else {
			Nret = mFrame.typeBRecvFrame(recv_buffer, true);
			// Any count below 3 is returned as is, so a short positive count of 0 to 2 can come
			// back.
			if (Nret < 3) {
				return Nret;
			} else {
                if(recv_buffer[2] == BCardResult.resultOk){
                    int data_Len = Nret - 3;
                    if (data_Len > 0) {
                        // At most 280 bytes are copied, so baseMsg needs at least that room; for
                        // example Nret 300 gives 297 data bytes, clamped to 280.
                        int dataCopyLen = data_Len > 280 ? 280 : data_Len;
                        System.arraycopy(recv_buffer, 3, baseMsg, 0, dataCopyLen);
                        Nret = dataCopyLen;
                    } else {
                        Nret = ErrorCode.ErrCodeCommon_E_DataLen;
                    }
                }else if (recv_buffer[2] == BCardResult.resultNoInfo){
                    Nret = 0;
				}else if(recv_buffer[2] == BCardResult.resultReadBCardFail) {
                    Nret = ErrorCode.ErrCodeCommon_E_ReadBCardFail;
                } else {
                    boolean debug = is_debug;
                    setIs_debug(true);
                    printBytesArr("ReadNewAppMsg send", cmd, 5);
                    printBytesArr("ReadNewAppMsg recv", recv_buffer, Nret);
                    setIs_debug(debug);
                    Nret = ErrorCode.ErrCodeCommon_E_ResponseStateWordErr;
                }
                if(is_debug){
                    Log.d("CommonReader",""+Nret);
                }

            }
		}
		return Nret;
	}

	/**
	 * Switches the beep/LED to the onled state, then after timeouton ms to the offled state;
	 * timeouton of 0 or less leaves it in the on state. timeouton must be an int, as
	 * SystemClock.sleep takes milliseconds.
	 */
	public int typeBBeepLed(int onled, int offled, int timeouton) {
		int Nret = -1;
		byte[] cmd = new byte[4];
		cmd[0] = (byte) 0xC0;
		cmd[1] = (byte) 0xFF;
		cmd[2] = (byte) onled;
		// XOR of the first three bytes: for example 0xC0 ^ 0xFF = 0x3F, and with onled 0x01 the
		// check byte is 0x3E.
		cmd[3] = CalcCheckSum(cmd, 0, 3);

		Nret = mFrame.typeBSendFrame(cmd);
		if (Nret < 0) {
			return Nret;
		} else {
			byte[] buffer = new byte[REPORT_SIZE];
			Nret = mFrame.typeBRecvFrame(buffer, false);
			// A zero-length reply is returned as 0 without sending the off command.
			if (Nret <= 0) {
				return Nret;
			} else {
				if (timeouton > 0) {
					SystemClock.sleep(timeouton);
					cmd[2] = (byte) offled;
					cmd[3] = CalcCheckSum(cmd, 0, 3);
					int recv = mFrame.typeBSendFrame(cmd);
					if (recv < 0) {
						return recv;
					}else{
						buffer = new byte[REPORT_SIZE];
						// The reply to the off command is read so that it does not linger, but its
						// result is not checked.
						mFrame.typeBRecvFrame(buffer, false);
					}
				}
				return 0;
			}
		}
	}

    /**
     * Type A form of the beep/LED toggle: the state byte goes in cmd[3] and no check byte is
     * added, and the reply to the off command is likewise read but not checked.
     */
    public int typeABeepLed(int onled, int offled, int timeouton) {
        int Nret = -1;
        byte[] cmd = {0x04, 0x37, (byte) 0xFF, 0x00};
        cmd[3] = (byte) onled;

        Nret = mFrame.typeASendFrame(cmd);
        if (Nret < 0) {
            return Nret;
        } else {
            byte[] buffer = new byte[REPORT_SIZE];
            Nret = mFrame.typeARecvFrame(buffer);
            if (Nret <= 0) {
                return Nret;
            } else {
                if (timeouton > 0) {
                    SystemClock.sleep(timeouton);
                    cmd[3] = (byte) offled;
                    int recv = mFrame.typeASendFrame(cmd);
                    if (recv < 0) {
                        return recv;
                    }else{
                        buffer = new byte[REPORT_SIZE];
                        mFrame.typeARecvFrame(buffer);
                    }
                }
                return 0;
            }
        }
    }

	/**
	 * Reads the version payload into version and returns its length, the received count minus 2.
	 * checkAuth passes null to test only whether the reader answers.
	 */
	public int typeAReadVersion(byte[] version) {
		int Nret = -1;

		byte[] send_rec = new byte[REPORT_SIZE];
		byte[] cmd = new byte[] {0x04, 0x30, (byte) 0xFF, (byte) 0xFF};
		Nret = mFrame.typeASendFrame(cmd);
		if (Nret < 0) {
			return Nret;
		}
		Nret = mFrame.typeARecvFrame(send_rec);
		if (Nret < 0) {
			return Nret;
		}
		// A good reply echoes the version command code in byte 0.
		if (send_rec[0] != (byte) 0x30) {
			return ErrorCode.ErrCodeCommon_E_ResponseStateWordErr;
		}
		// The copy is skipped when version is null or too short, but the length is still returned.
		if(version != null && version.length >= Nret - 2){
			System.arraycopy(send_rec, 2, version, 0, Nret - 2);
		}
		return Nret - 2;
	}

	/**
	 * Polls for a Type A card and maps byte 2 of a success reply to a small kind code from 0 to 4;
	 * negative values mean no card or a bad reply.
	 */
	public int typeAFindCard() {
        if(is_debug){
            Log.d("CommonReader","typeAFindCard");
        }
		int Nret = -1;
		byte[] send_rec = new byte[REPORT_SIZE];
		byte[] cmd = new byte[] {0x04, 0x01, (byte) 0xFF, (byte) 0xFF};

		Nret = mFrame.typeASendFrame(cmd);
		if (Nret < 0) {
			return Nret;
		}
		Nret = mFrame.typeARecvFrame(send_rec);
		if (Nret < 0) {
			return Nret;
		}

		// Mapping: 0x00 gives 4, 0x08 gives 1, 0x18 gives 3, any other value with bit 0x20 set
		// gives 2, and everything else gives 0; for example 0x28 is neither 0x08 nor 0x18 and has
		// 0x20 set, so it gives 2.
		if (send_rec[0] == A_ACK_SUCCESS) {
			if (send_rec[2] != 0x00) {
				if (send_rec[2] == 0x08) {
					Nret = 1;
				} else if (send_rec[2] == 0x18) {
					Nret = 3;
				} else if (((send_rec[2] & 0xFF) & 0x20) == 0x20) {
					Nret = 2;
				} else {
					Nret = 0;
				}
			} else {
                Nret = 4;
			}
		} else if (send_rec[0] == A_ACK_FAIL) {
            Nret = ErrorCode.ErrCodeCommon_E_NotFindCard;
		}else{
            Nret = ErrorCode.ErrCodeCommon_E_ResponseStateWordErr;
		}
        if(is_debug){
            Log.d("CommonReader",""+Nret);
        }
		return Nret;
	}

    public int typeAReadCID(byte[] CID) {
        int Nret = -1;
        // The array is 16 bytes, but byte 0 announces a 4-byte frame, as in the other 4-byte Type
        // A commands.
        byte[] cmd = new byte[16];
        byte[] recv = new byte[REPORT_SIZE];
        cmd[0] = (byte) 0x04;
        cmd[1] = (byte) 0x02;
        cmd[2] = (byte) 0xFF;
        cmd[3] = (byte) 0xFF;

        Nret = mFrame.typeASendFrame(cmd);
        if (Nret < 0) {
            return Nret;
        } else {
            Nret = mFrame.typeARecvFrame(recv);
            if (Nret < 0) {
                return Nret;
            }
        }
        // A good reply echoes command 0x02; a CID longer than the caller's buffer gives
        // InBufferTooShort instead of a partial copy.
        if (recv[0] == 0x02) {
            Nret = Nret - 2;
            if(CID.length < Nret){
                Nret = ErrorCode.ErrCodeCommon_E_InBufferTooShort;
            }else{
                System.arraycopy(recv, 2, CID, 0, Nret);
            }
        } else if (recv[0] == A_ACK_FAIL) {
            Nret = ErrorCode.ErrCodeCommon_E_TypeAResponseAbnormal;
        } else {
            Nret = ErrorCode.ErrCodeCommon_E_ResponseStateWordErr;
        }
        if(is_debug){
            Log.d("CommonReader",""+Nret);
        }
        return Nret;
    }

	/**
	 * Type B request whose success reply carries 8 bytes after the header; it returns 8, so recv
	 * must hold at least 8 bytes.
	 */
	public int getIDCardCID(byte[] recv) {
        if(is_debug){
            Log.d("CommonReader","");
        }
		int Nret = -1;
		byte[] recv_buffer = new byte[REPORT_SIZE];
		byte cmd[] = {0x00, 0x03, 0x20, 0x03, 0x20};
		Nret = mFrame.typeBSendFrame(cmd);
		if (Nret < 0) {
			return Nret;
		}
		Nret = mFrame.typeBRecvFrame(recv_buffer, false);
		if (Nret < 0) {
			return Nret;
		}
		ByteBuffer buf = ByteBuffer.wrap(recv_buffer);
		buf.get(); // old type:
		buf.get(); // cmd type;
		byte result = buf.get(); // ack result;
		if (result == BCardResult.resultOk) {
			buf.get(recv, 0, 8);
			Nret = 8;
		} else {
			Nret = ErrorCode.ErrCodeCommon_E_ResponseStateWordErr;
		}
        if(is_debug){
            Log.d("CommonReader",""+Nret);
        }
		return Nret;
	}

	/**
	 * Type A command 0x36; on an echoed reply it copies the received count minus 2 bytes into recv
	 * and returns that count.
	 */
	public int getCIDByACardCMD(byte[] recv) {
		int Nret = -1;
		byte[] send_rec = new byte[REPORT_SIZE];
		byte[] cmd = new byte[] {0x04, 0x36, (byte) 0xFF, (byte) 0xFF};
		Nret = mFrame.typeASendFrame(cmd);
		if (Nret < 0) {
			return Nret;
		}
		Nret = mFrame.typeARecvFrame(send_rec);
		if (Nret < 0) {
			return Nret;
		}
		if (send_rec[0] == (byte) 0x36) {
			Nret = Nret - 2;
			System.arraycopy(send_rec, 2, recv, 0, Nret);
			
		} else if (send_rec[0] == A_ACK_FAIL) {
            Nret = ErrorCode.ErrCodeCommon_E_TypeAResponseAbnormal;
		}else{
            Nret = ErrorCode.ErrCodeCommon_E_ResponseStateWordErr;
		}
		return Nret;
	}

	/**
	 * Authenticated read of one block using a 6-byte password; returns the count of data bytes
	 * copied into RecvBlockData.
	 */
	public int ReadBlockEncy(byte SectorNo, byte BlockNo, byte AuthMode,
			byte[] Password, byte[] RecvBlockData) {
		int Nret = -1;
		byte[] cmd = new byte[12];
		byte[] send_rec = new byte[REPORT_SIZE];
		// Accepted ranges: sector 0 to 15, block 0 to 3, and AuthMode only 0x60 or 0x61; anything
		// else is rejected before any I/O.
		if (SectorNo > 0x0f || SectorNo < 0) {
			Nret = ErrorCode.ErrCodeCommon_E_SectorNoErr;
			return Nret;
		}
		if (BlockNo > 0x03 || BlockNo < 0) {
			Nret = ErrorCode.ErrCodeCommon_E_BlockNoErr;
			return Nret;
		}
		if (AuthMode != 0x60 && AuthMode != 0x61) {
			Nret = ErrorCode.ErrCodeCommon_E_EncyTypeErr;
			return Nret;
		}
		// Frame layout: length 12, command code, 0xFF, sector, block, mode, then 6 password bytes
		// at offsets 6 to 11.
		cmd[0] = (byte) 0x0c;
		cmd[1] = (byte) 0x03;
		cmd[2] = (byte) 0xff;
		cmd[3] = SectorNo;
		cmd[4] = BlockNo;
		cmd[5] = AuthMode;
		System.arraycopy(Password, 0, cmd, 6, 6);
		Nret = mFrame.typeASendFrame(cmd);
		if (Nret < 0) {
			return Nret;
		} else {
			Nret = mFrame.typeARecvFrame(send_rec);
			if (Nret < 0) {
				return Nret;
			}
		}
		// A reply that does not echo 0x03 is either a read failure (A_ACK_FAIL) or an unexpected
		// state word.
		if (send_rec[0] != 0x03) {
			if (send_rec[0] == A_ACK_FAIL) {
				Nret = ErrorCode.ErrCodeCommon_E_ReadASectorFail;
				return Nret;
			}
            Nret = ErrorCode.ErrCodeCommon_E_ResponseStateWordErr;
			return Nret;
		} else {
			Nret = Nret - 2;
			System.arraycopy(send_rec, 2, RecvBlockData, 0, Nret);
		}
		return Nret;
	}

	/**
	 * Authenticated write of 16 bytes to one block; SectorData must hold at least 16 bytes and
	 * Password at least 6.
	 */
	public int WriteBlockEncy(byte SectorNo, byte BlockNo, byte AuthMode,
			byte[] Password, byte[] SectorData) {
		int Nret = -1;
		byte[] cmd = new byte[28];
		byte[] send_rec = new byte[REPORT_SIZE];
		if (SectorNo > 0x0f || SectorNo < 0) {
			Nret = ErrorCode.ErrCodeCommon_E_SectorNoErr;
			return Nret;
		}
		if (BlockNo > 0x03 || BlockNo < 0) {
			Nret = ErrorCode.ErrCodeCommon_E_BlockNoErr;
			return Nret;
		}
		if (AuthMode != 0x60 && AuthMode != 0x61) {
			Nret = ErrorCode.ErrCodeCommon_E_EncyTypeErr;
			return Nret;
		}
		// 28 = 6 header bytes + 6 password bytes + 16 data bytes.
		cmd[0] = (byte) 28;
		cmd[1] = (byte) 0x04;
		cmd[2] = (byte) 0xff;
		cmd[3] = SectorNo;
		cmd[4] = BlockNo;
		cmd[5] = AuthMode;
		System.arraycopy(Password, 0, cmd, 6, 6);
		System.arraycopy(SectorData, 0, cmd, 6 + 6, 16);
		Nret = mFrame.typeASendFrame(cmd);
		if (Nret < 0) {
			return Nret;
		} else {
			Nret = mFrame.typeARecvFrame(send_rec);
			if (Nret < 0) {
				return Nret;
			}
		}
		// Success is an echoed 0x04, and then 0 is returned; an A_ACK_FAIL reply is reported as
		// NotFindCard.
		if (send_rec[0] != 0x04) {
			if (send_rec[0] == A_ACK_FAIL) {
                Nret = ErrorCode.ErrCodeCommon_E_NotFindCard;
				return Nret;
			}
            Nret = ErrorCode.ErrCodeCommon_E_ResponseStateWordErr;
			return Nret;
		} else {
			Nret = 0;
		}
		return Nret;
	}

	/**
	 * Reads from UL page addr and copies the received count minus 2 bytes into data, returning
	 * that count.
	 */
	public int readMifareUL(byte addr, byte[]data) {
		int result = -1;
		byte[] cmd = new byte[4];
		byte[] send_rec = new byte[REPORT_SIZE];
		
		// Since a Java byte is signed, the addr >= 0xff test is never true, and the accepted range
		// is 0 to 127.
		if (addr < 0 || addr >= 0xff) {
			result = ErrorCode.ErrCodeCommon_E_BlockNoErr;
			return result;
		}
		
		cmd[0] = (byte) 0x04;
		cmd[1] = (byte) 0x1B;
		cmd[2] = (byte) 0xff;
		cmd[3] = addr;
		result = mFrame.typeASendFrame(cmd);
		if (result < 0) {
			return result;
		} else {
			result = mFrame.typeARecvFrame(send_rec);
			if (result < 0) {
				return result;
			}
		}
		
		if(send_rec[0] == A_ACK_SUCCESS){
			result -= 2;
			if(data.length < result){
				return ErrorCode.ErrCodeCommon_E_InBufferTooShort;
			}
			System.arraycopy(send_rec, 2, data, 0, result);
			return result;
		}else if(send_rec[0] == (byte)0x81){
			data[0] = send_rec[2];
			return ErrorCode.ErrCodeCommon_E_TypeAResponseAbnormal;
		}else{
			return ErrorCode.ErrCodeCommon_E_ResponseStateWordErr;
		}
	}
	
	/**
	 * Writes the 4 bytes data[0..3] to UL page addr; on a 0x81 reply data[0] is overwritten with
	 * the reader's status byte.
	 */
	public int writeMifareUL(byte addr,byte[] data){
		int result = -1;
		byte[] cmd = new byte[8];
		byte[] send_rec = new byte[REPORT_SIZE];
		
		// Unlike the read, page 0 is refused here, so the accepted range is 1 to 127.
		if (addr <= 0 || addr >= 0xff) {
			result = ErrorCode.ErrCodeCommon_E_BlockNoErr;
			return result;
		}
		
		cmd[0] = (byte) 0x08;
		cmd[1] = (byte) 0x1C;
		cmd[2] = (byte) 0xff;
		cmd[3] = addr;
		cmd[4] = data[0];
		cmd[5] = data[1];
		cmd[6] = data[2];
		cmd[7] = data[3];
		result = mFrame.typeASendFrame(cmd);
		if (result < 0) {
			return result;
		} else {
			result = mFrame.typeARecvFrame(send_rec);
			if (result < 0) {
				return result;
			}
		}
		
		if(send_rec[0] == A_ACK_SUCCESS){
			return 0;
		}else if(send_rec[0] == (byte)0x81){
			data[0] = send_rec[2];
			return ErrorCode.ErrCodeCommon_E_TypeAResponseAbnormal;
		}else{
			return ErrorCode.ErrCodeCommon_E_ResponseStateWordErr;
		}
	}
	/**
	 * Type A command 0x38; returns 0 on success ack, and TypeAResponseAbnormal on a fail ack.
	 */
	public int closeFieldStrength() {
		int Nret = -1;
		byte[] send_rec = new byte[REPORT_SIZE];
		byte[] cmd = new byte[] {0x04, 0x38, (byte) 0xFF, (byte) 0xFF};
		Nret = mFrame.typeASendFrame(cmd);
		if (Nret < 0) {
			return Nret;
		}
		Nret = mFrame.typeARecvFrame(send_rec);
		if (Nret < 0) {
			return Nret;
		}

		if (send_rec[0] == A_ACK_SUCCESS) {
            Nret = 0;
		} else if (send_rec[0] == A_ACK_FAIL) {
            Nret = ErrorCode.ErrCodeCommon_E_TypeAResponseAbnormal;
		}else{
            Nret = ErrorCode.ErrCodeCommon_E_ResponseStateWordErr;
		}
		return Nret;
	}

	/**
	 * Largest APDU accepted by CPUCardAPDU, in bytes.
	 */
	private static final int MaxAPDULength = 261;

	/**
	 * Sends an APDU to the CPU card, in one frame or split into numbered chunks, then reads one
	 * reply and copies its payload after 2 bytes into recv. recv.length also sets the receive
	 * buffer size, and the return value is the response length.
	 */
	public int CPUCardAPDU(byte[] cmd, byte[] recv) {

		int Nret = -1;
		if (cmd.length > MaxAPDULength) {
			Nret = ErrorCode.ErrCodeCommon_E_APDULengthTooLong;
			return Nret;
		}
		byte[] send_rec = new byte[255];

		byte[] recv_data = new byte[recv.length];
		// 255 - 2 - 2 = 251: APDUs up to 251 bytes fit in one 255-byte frame with the 3-byte short
		// header.
		if (cmd.length > (255 - 2 - TypeAHeader.length)) {
			// long APDU: sent in numbered chunks
			int single_send_len = 255 - 6 - TypeAHeader.length;
			int recvIndex = 0x01;
			boolean bNext = false;
			do {
				// The remaining byte count for this chunk index; at zero or below the loop ends
				// before sending.
				if (cmd.length - single_send_len * (recvIndex - 1) > 0) {
					bNext = true;
				} else {
					break;
				}
				int datalenToSend = 0;
				if (bNext && (cmd.length - single_send_len * (recvIndex - 1)) >= single_send_len) {
					datalenToSend = single_send_len;
				}else if (bNext && (cmd.length - single_send_len*(recvIndex-1)) < single_send_len){
					datalenToSend = (cmd.length - single_send_len*(recvIndex-1));
				}
				ByteBuffer byteBuf = ByteBuffer.allocate(2);
				byteBuf.order(ByteOrder.BIG_ENDIAN);
				// Every chunk repeats the full APDU length as a big-endian 16-bit value; 261 gives
				// 0x01, 0x05.
				short i16Len = (short) cmd.length;
				byteBuf.putShort(i16Len);
				byte[] bufLen = byteBuf.array();

				// Chunk header: byte count (data + 5), command 0x51, chunk index starting at 1,
				// then the 2 total-length bytes; the data starts at offset 5.
				send_rec[0] = (byte) (datalenToSend + 5);
				send_rec[1] = (byte) 0x51;
				send_rec[2] = (byte) recvIndex;
				send_rec[3] = bufLen[0];
				send_rec[4] = bufLen[1];

				System.arraycopy(cmd, single_send_len*(recvIndex-1), send_rec, 5, datalenToSend);
				
				Nret = mFrame.typeASendFrame(send_rec);
				if (Nret < 0) {
					return Nret;
				}
				recvIndex++;
				// Short pause between chunks.
				SystemClock.sleep(3);
			} while (bNext);
			
		} else {
			// Single frame: byte 0 is the APDU length + 3, byte 2 is 0xFF instead of a chunk
			// index, and the APDU starts at offset 3; a 5-byte APDU gives 8.
			send_rec[0] = (byte) (cmd.length + 3);
			send_rec[1] = (byte) 0x51;
			send_rec[2] = (byte) 0xff;

			System.arraycopy(cmd, 0, send_rec, 3, cmd.length);
			Nret = mFrame.typeASendFrame(send_rec);
			if (Nret < 0) {
				return Nret;
			}
		}

		int l_result = -1;
		// Only one reply is read, after all chunks have been sent.
		Nret = mFrame.typeARecvFrame(recv_data);
		if (Nret < 0) {
			return Nret;
		}

		// A good reply echoes 0x51 and carries the response after 2 bytes; 0x81 marks an abnormal
		// card response.
		if (recv_data[0] == 0x51) {
			l_result = Nret - 2;
			if (recv.length < l_result) {
				return ErrorCode.ErrCodeCommon_E_InBufferTooShort;
			}
			System.arraycopy(recv_data, 2, recv, 0, l_result);
			Nret = l_result;
			return Nret;
		} else if (recv_data[0] == (byte) 0x81) {
            Nret = ErrorCode.ErrCodeCommon_E_TypeAResponseAbnormal;
			return Nret;
		}else{
            Nret = ErrorCode.ErrCodeCommon_E_ResponseStateWordErr;
			return Nret;
		}
	}

	/**
	 * Type A command 0x52, in a 32-byte array of which byte 0 announces 4; the success and fail
	 * acks map to 0 and TypeAResponseAbnormal.
	 */
	public int CPUCardDeactive() {
		int Nret = -1;
		byte[] cmd = new byte[REPORT_SIZE / 2];
		byte[] send_rec = new byte[REPORT_SIZE];
		cmd[0] = (byte) 0x04;
		cmd[1] = (byte) 0x52;
		cmd[2] = (byte) 0xff;
		cmd[3] = (byte) 0xff;
		Nret = mFrame.typeASendFrame(cmd);
		if (Nret < 0) {
			return Nret;
		}
		Nret = mFrame.typeARecvFrame(send_rec);
		if (Nret < 0) {
			return Nret;
		}
		if (send_rec[0] == A_ACK_SUCCESS) {
            Nret = 0;
		} else if (send_rec[0] == A_ACK_FAIL) {
            Nret = ErrorCode.ErrCodeCommon_E_TypeAResponseAbnormal;
		}else{
            Nret = ErrorCode.ErrCodeCommon_E_ResponseStateWordErr;
		}
		return Nret;
	}

	/**
	 * Type A command 0x53, built and judged like CPUCardDeactive.
	 */
	public int CPUCardActive() {
		int Nret = -1;
		byte[] cmd = new byte[REPORT_SIZE / 2];
		byte[] send_rec = new byte[REPORT_SIZE];
		cmd[0] = (byte) 0x04;
		cmd[1] = (byte) 0x53;
		cmd[2] = (byte) 0xff;
		cmd[3] = (byte) 0xff;
		Nret = mFrame.typeASendFrame(cmd);
		if (Nret < 0) {
			return Nret;
		}
		Nret = mFrame.typeARecvFrame(send_rec);
		if (Nret < 0) {
			return Nret;
		}
		if (send_rec[0] == A_ACK_SUCCESS) {
            Nret = 0;
		} else if (send_rec[0] == A_ACK_FAIL) {
            Nret = ErrorCode.ErrCodeCommon_E_TypeAResponseAbnormal;
		}else{
            Nret = ErrorCode.ErrCodeCommon_E_ResponseStateWordErr;
		}
		return Nret;
	}

	/**
	 * XORs dwPos bytes starting at index dwSize; typeBBeepLed calls it with 0 and 3 to get the
	 * byte that follows the first three.
	 */
	private byte CalcCheckSum(byte[] pchData, int dwSize, int dwPos) {
		byte bCheckSum = 0;
		for (int i = 0; i < dwPos; i++) {
			bCheckSum = (byte) (bCheckSum ^ pchData[dwSize + i]);
		}
		return bCheckSum;

	}

	/**
	 * Checks the reader by the way selected in Common.authWay and returns 0 or an Unauth error
	 * code; any other auth way leaves the result at 0. The elapsed time is logged when debugging.
	 */
	public int checkAuth(){
		long begin_t = SystemClock.uptimeMillis();
		int Nret = 0;
		IUSBTransfer usbTrans = null;
		if(mFrame.getTrans() instanceof IUSBTransfer){
			usbTrans = (IUSBTransfer)mFrame.getTrans();
		}
		// A 200 ms temporary receive timeout is set for the duration of the check and reset to 0
		// before returning.
		if(usbTrans != null){
			usbTrans.setTempRecvTimeout(200);
		}
		// A USB transfer whose reader type text contains "USB" skips the version check and passes.
		if(Common.authWay.equals(AuthWay.BY_MCUVERSION)){
            boolean needCheck = true;
            if(mFrame.getTrans() instanceof IUSBTransfer){
                if(((IUSBTransfer) mFrame.getTrans()).getReaderType().toString().contains("USB"))
                    needCheck = false;
            }
            if(needCheck){
                int resend = 5;
                // Up to 5 version reads; any positive length passes, and a write failure waits 100
                // ms before the next try.
                while (resend-- > 0) {
                    Nret = typeAReadVersion(null);
                    if (Nret > 0) {
                        Nret = 0;
                        break;
                    } else {
                        if (Nret == ErrorCode.ErrCodeCommon_E_WriteDataFail) {
                            SystemClock.sleep(100);
                        }
                        Nret = ErrorCode.ErrCodeCommon_E_UnauthByMcuversion;
                    }
                }
            }
		}else if (Common.authWay.equals(AuthWay.BY_SAMID)){
            // The result stays UnauthBySamid unless the formatted id matches an entry of
            // SAMIDList.
            Nret = ErrorCode.ErrCodeCommon_E_UnauthBySamid;
			long timeStart = SystemClock.uptimeMillis();
			Info.SAMIDInfo sAMIDInfo = new Info.SAMIDInfo();
			// Polls GetSamId until SAMID is filled or 2500 ms have passed; a failed call leaves
			// SAMID as it was, so the loop simply tries again.
			do{
				GetSamId(sAMIDInfo);
				if(!TextUtils.isEmpty(sAMIDInfo.SAMID) || (SystemClock.uptimeMillis()-timeStart) > 2500){
					break;
				}
			}while(true);
			if(!TextUtils.isEmpty(sAMIDInfo.SAMID)){
				// With separators removed, the first 22 characters are the first four fields
				// (2+2+8+10) when each fits its width, so the last field is left out of this form.
				String samidFilter = sAMIDInfo.SAMID.replace("-","").replace(".", "").substring(0,22);
				List<String> li = SAMIDList.getSamidList();
				if(li != null && !li.isEmpty()){
					for (String s : li){
						// An entry may match either the full formatted id or the 22-character
						// form.
						if(s.equals(sAMIDInfo.SAMID) || s.equals(samidFilter)){
							Nret = 0;
							break;
						}
					}
				}
			}
		}
		if(usbTrans != null){
			usbTrans.setTempRecvTimeout(0);
		}
		long end_t = SystemClock.uptimeMillis();
		if(isIs_debug()){
            Log.d("CommonReader","auth used " + (end_t - begin_t)+"");
		}
		return Nret;
	}

	/**
	 * Computes the 16-byte program code as the MD5 of the SAM id bytes followed by the 8 original
	 * code bytes, and writes it to outEncryProgramCode; returns 0, or the GetSamId result when
	 * that is 0 or less.
	 */
	private int typeACalculateProgramCode(byte[] OrigProgramCode, byte[] outEncryProgramCode) {
		byte[] recv_rec = new byte[SAMID_LEN + ORIG_PROGRAM_CODE_LEN];
		if(OrigProgramCode == null || OrigProgramCode.length < ORIG_PROGRAM_CODE_LEN){
			return ErrorCode.ErrCodeCommon_E_InvalidParam;
		}
		if(outEncryProgramCode == null || outEncryProgramCode.length < ENCRYPTED_PROGRAM_CODE_LEN){
			return ErrorCode.ErrCodeCommon_E_InvalidParam;
		}

		// GetSamId fills the start of the 24-byte buffer with the id; the program code then goes
		// in from offset 16, so the digest covers id bytes 0 to 15 and code bytes 16 to 23.
		int Nret = GetSamId(recv_rec);
		if (Nret > 0) {
			// digest over SAM id followed by the original program code
			System.arraycopy(OrigProgramCode, 0, recv_rec, SAMID_LEN, ORIG_PROGRAM_CODE_LEN);

			try {
				MessageDigest md = MessageDigest.getInstance("MD5");
				md.update(recv_rec);
				byte[] b = md.digest();
				// MD5 yields exactly 16 bytes, which matches ENCRYPTED_PROGRAM_CODE_LEN.
				System.arraycopy(b, 0, outEncryProgramCode, 0, ENCRYPTED_PROGRAM_CODE_LEN);
				Nret = 0;
			}catch (NoSuchAlgorithmException e){
				Nret = ErrorCode.ErrCodeCommon_E_InvalidParam;
				return Nret;
			}
		}
		return Nret;
	}

	/**
	 * Computes the program code from the SAM id and OrigProgramCode, then stores it in the reader
	 * with command 0x6A.
	 */
	public int typeASetProgramCode(byte[] OrigProgramCode){
		int Nret = -1;
		if(OrigProgramCode == null || OrigProgramCode.length < ORIG_PROGRAM_CODE_LEN){
			return ErrorCode.ErrCodeCommon_E_InvalidParam;
		}
		byte[] recv_rec = new byte[SAMID_LEN];
		Nret = typeACalculateProgramCode(OrigProgramCode,recv_rec);
		if(Nret != 0){
			return Nret;
		}else{
			byte[] send_rec = new byte[REPORT_SIZE];
			byte[] cmd = new byte[19];
			// 19-byte frame: length 16 + 3, command 0x6A, 0xFF, then the 16 digest bytes.
			cmd[0] = (byte)(recv_rec.length+3);
			cmd[1] = (byte)0x6A;
			cmd[2] = (byte)0xff;
			System.arraycopy(recv_rec,0,cmd,3,recv_rec.length);
			Nret = mFrame.typeASendFrame(cmd);
			if (Nret < 0) {
				return Nret;
			}

			Nret = mFrame.typeARecvFrame(send_rec);
			if (Nret < 0) {
				return Nret;
			}
			if (send_rec[0] == A_ACK_SUCCESS) {
				return 0;
			} else if (send_rec[0] == A_ACK_UNSUPPORTED) {
				return ErrorCode.ErrCodeCommon_E_NotSupported;
			}else{
				return ErrorCode.ErrCodeCommon_E_SetProgramCodeFail;
			}
		}
	}

	/**
	 * Reads the stored 16-byte program code with command 0x6B and returns 16 on success.
	 */
	public int typeAGetProgramCode(byte[] EncryProgramCode){
		int Nret = -1;
		if(EncryProgramCode == null || EncryProgramCode.length < ENCRYPTED_PROGRAM_CODE_LEN){
			return ErrorCode.ErrCodeCommon_E_InvalidParam;
		}

		byte cmd[] = new byte[4];
		byte recv[] = new byte[REPORT_SIZE];
		cmd[0] = 0x04;
		cmd[1] = 0x6B;
		cmd[2] = (byte)0xff;
		cmd[3] = (byte)0xff;
		Nret = mFrame.typeASendFrame(cmd);
		if (Nret < 0) {
			return Nret;
		}

		Nret = mFrame.typeARecvFrame(recv);
		if (Nret < 0) {
			return Nret;
		}
		// The code is taken from reply bytes 2 to 17.
		if(recv[0] == 0x6B){
			System.arraycopy(recv,2,EncryProgramCode,0,ENCRYPTED_PROGRAM_CODE_LEN);
			return ENCRYPTED_PROGRAM_CODE_LEN;
		}else if(recv[0] == A_ACK_UNSUPPORTED){
			return ErrorCode.ErrCodeCommon_E_NotSupported;
		}
		return ErrorCode.ErrCodeCommon_E_GetProgramCodeFail;
	}

	/**
	 * Returns 0 when the code stored in the reader equals the MD5 recomputed locally from the
	 * current SAM id and ProgramCode, and WrongAuthCode when they differ.
	 */
	public int typeACheckProgramCode(byte[] ProgramCode) {
		int Nret = -1;
		if(ProgramCode == null || ProgramCode.length < ORIG_PROGRAM_CODE_LEN){
			return ErrorCode.ErrCodeCommon_E_InvalidParam;
		}
		byte[] mEncryptData = new byte[SAMID_LEN];
		Nret = typeAGetProgramCode(mEncryptData);
		if(Nret != SAMID_LEN){
			return Nret;
		}else{
			byte[] mULEncryData = new byte[SAMID_LEN];
			Nret = typeACalculateProgramCode(ProgramCode,mULEncryData);
			if(Nret != 0){
				return Nret;
			}else{
				// Byte-by-byte comparison of the two 16-byte codes.
				if(Arrays.equals(mULEncryData,mEncryptData)){
					Nret = 0;
				}else{
					Nret = ErrorCode.ErrCodeCommon_E_WrongAuthCode;
				}
			}
		}
		return Nret;
	}
}
