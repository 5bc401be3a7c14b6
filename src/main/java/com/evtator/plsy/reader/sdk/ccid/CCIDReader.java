/*
 * Static JNI bridge to a native card-reader library: each public method calls its private native
 * twin and either returns the native value unchanged or folds it into 0 for success and a negative
 * ErrorCode otherwise. Folding compares only the low byte of the native result with the
 * BCardResult status bytes. Type B methods cover ID-card find, select and read, and type A methods
 * cover contactless and CPU-card commands. The two UltraLight methods build raw command frames in
 * Java and send them through the native USB transmit call. The class holds no fields, so any
 * reader state kept between calls lives in the native library.
 */
package com.evtator.plsy.reader.sdk.ccid;

import com.evtator.plsy.reader.sdk.common.BCardResult;
import com.evtator.plsy.reader.sdk.common.ErrorCode;

public class CCIDReader {
	static {
		// The native library is loaded once, when the class is first initialised; if it cannot be
		// found, an UnsatisfiedLinkError escapes that first use and none of the native methods
		// below can be called.
		System.loadLibrary("ccid-reader-jni");
	}
	private native static int FindAndOpenReader(String nameOfReader);
	/**
	 * Returns the native code as is, unlike the folding wrappers further down; the same holds for
	 * the other open, close and reset calls before the type B section.
	 */
	public static int findAndOpenReader(String nameOfReader){
		return FindAndOpenReader(nameOfReader);
	}
	private native static int OpenSamReader(String nameOfSamReader);
	public static int openSamReader(String nameOfSamReader){
		return OpenSamReader(nameOfSamReader);
	}
	private native static int CloseReader();
	public static int closeReader(){
		return CloseReader();
	}
	private native static int PureCloseReader();
	public static int pureCloseReader(){
		return PureCloseReader();
	}
	private native static int CloseSAMReader();
	public static int closeSAMReader(){
		return CloseSAMReader();
	}
	private native static int ResetSAMReader();
	public static int resetSAMReader(){
		return ResetSAMReader();
	}
	/* B卡相关操作 */
	private native static int TypeBSetSAMPower(int isPowerUp);
	/**
	 * (byte)rc keeps only the low 8 bits, so a native result of 0x190 or 0x90 both equal resultOk
	 * and give 0, while 0x00 gives ErrCodeCommon_E_ResponseStateWordErr (-7); every folding
	 * wrapper below repeats this test.
	 */
	public static int typeBSetSAMPower(int isPowerUp){
		int rc=TypeBSetSAMPower(isPowerUp);
		return ((byte)rc==BCardResult.resultOk)?0:ErrorCode.ErrCodeCommon_E_ResponseStateWordErr;
	}
	private native static int TypeBGetSAMStatus();
	public static int typeBGetSAMStatus(){
		int rc=TypeBGetSAMStatus();
		return ((byte)rc==BCardResult.resultOk)?0:ErrorCode.ErrCodeCommon_E_ResponseStateWordErr;
	}
	private native static int TypeBGetSAMID(byte[] retBuf);
	/**
	 * Pass-through: the caller gets the unfolded native value, which is not on the same 0 / -7
	 * scale as the neighbouring type B methods.
	 */
	public static int typeBGetSAMID(byte[] retBuf){
		return TypeBGetSAMID(retBuf);
	}
	private native static int TypeBFindCard(byte[] retBuf);
	public static int typeBFindCard(byte[] retBuf){
		int rc=TypeBFindCard(retBuf);
		// Three outcomes: resultFindBCardSuccess gives 0, resultFindBCardFail gives
		// ErrCodeCommon_E_FindBCardFail (-19), and any other status byte, resultOk included, gives
		// -7.
		if((byte)rc==BCardResult.resultFindBCardSuccess){
			return 0;
		}else if((byte)rc==BCardResult.resultFindBCardFail){
			return ErrorCode.ErrCodeCommon_E_FindBCardFail;
		}else{
			return ErrorCode.ErrCodeCommon_E_ResponseStateWordErr;
		}
	}
	private native static int TypeBSelectCard(byte[] retBuf);
	public static int typeBSelectCard(byte[] retBuf){
		int rc=TypeBSelectCard(retBuf);
		return ((byte)rc==BCardResult.resultOk)?0:ErrorCode.ErrCodeCommon_E_ResponseStateWordErr;
	}
	private native static int TypeBReadCardNo(byte[] retBuf);
	public static int typeBReadCardNo(byte[] retBuf){
		// Also a pass-through, so the native result reaches the caller unfolded.
		return TypeBReadCardNo(retBuf);
	}
	private native static int TypeBReadBaseMsg(byte[] retBuf);
	public static int typeBReadBaseMsg(byte[] retBuf){
		int rc=TypeBReadBaseMsg(retBuf);
		return ((byte)rc==BCardResult.resultOk)?0:ErrorCode.ErrCodeCommon_E_ResponseStateWordErr;
	}
	private native static int TypeBReadBaseFPMsg(byte[] retBuf);
	public static int typeBReadBaseFPMsg(byte[] retBuf){
		int rc=TypeBReadBaseFPMsg(retBuf);
		return ((byte)rc==BCardResult.resultOk)?0:ErrorCode.ErrCodeCommon_E_ResponseStateWordErr;
	}
	private native static int TypeBReadNewAppMsg(byte[] retBuf);
	public static int typeBReadNewAppMsg(byte[] retBuf){
		int rc=TypeBReadNewAppMsg(retBuf);
		// resultNoInfo counts as success too, so 0 is returned for both status bytes and the
		// caller cannot tell them apart from the result.
		return ((byte)rc==BCardResult.resultOk||(byte)rc==BCardResult.resultNoInfo)?0:ErrorCode.ErrCodeCommon_E_ResponseStateWordErr;
	}
	/* A卡相关操作 */
	private native static int TypeAGetMcuVersion(byte[] retBuf);
	public static int typeAGetMcuVersion(byte[] retBuf){
		return TypeAGetMcuVersion(retBuf);
	}
	private native static int TypeASearch(byte[] retBuf);
	/**
	 * Both a status and a one-byte type come back from native code: the status is folded first,
	 * and only on resultOk does the type byte pick the return value. For example 0x28 matches none
	 * of the exact values but has bit 0x20 set, giving 2, while 0x04 matches nothing and gives 0,
	 * the same value other methods use for success.
	 */
	public static int typeASearch(){
		// The buffer is local, so the caller receives only the mapped code, never the raw type
		// byte.
		byte[] retBuf=new byte[1];
		int rc=TypeASearch(retBuf);
		if((byte)rc!=BCardResult.resultOk){
			return ErrorCode.ErrCodeCommon_E_ResponseStateWordErr;
		}
		/* map the card type byte reported by the reader to a card type code */
		if(retBuf[0]==0x00){
			return 4;
		}else if(retBuf[0]==0x08){
			return 1;
		}else if(retBuf[0]==0x18){
			return 3;
		}else if((retBuf[0]&0x20)==0x20){
			return 2;
		}
		return 0;
	}
	private native static int TypeAReadCID(byte[] retBuf);
	public static int typeAReadCID(byte[] retBuf){
		return TypeAReadCID(retBuf);
	}
	private native static int TypeACpuActive(byte[] retBuf);
	public static int typeACpuActive(byte[] retBuf){
		int rc=TypeACpuActive(retBuf);
		return ((byte)rc==BCardResult.resultOk)?0:ErrorCode.ErrCodeCommon_E_ResponseStateWordErr;
	}
	private native static int TypeACpuDeactive();
	public static int typeACpuDeactive(){
		int rc=TypeACpuDeactive();
		return ((byte)rc==BCardResult.resultOk)?0:ErrorCode.ErrCodeCommon_E_ResponseStateWordErr;
	}
	private native static int TypeACpuAPDU(byte[] pCommand, int nCommandLength, byte[] pResponse, int nResponseLength);
	/**
	 * Buffers and lengths go straight to the native call, and its return is handed back unfolded.
	 */
	public static int typeACpuAPDU(byte[] pCommand, int nCommandLength, byte[] pResponse, int nResponseLength){
		return TypeACpuAPDU(pCommand,nCommandLength,pResponse,nResponseLength);
	}
	private native static int USBTransmit(byte[] pCommand, int nCommandLength, byte[] pResponse, int nResponseLength);
	public static int usbTransmit(byte[] pCommand, int nCommandLength, byte[] pResponse, int nResponseLength){
	    int rc=USBTransmit(pCommand,nCommandLength,pResponse,nResponseLength);
        return ((byte)rc==BCardResult.resultOk)?0:ErrorCode.ErrCodeCommon_E_ResponseStateWordErr;
	}
	private native static int SamTransmit(byte[] pCommand, int nCommandLength, byte[] pResponse, int nResponseLength);
	public static int samTransmit(byte[] pCommand, int nCommandLength, byte[] pResponse, int nResponseLength){
		int rc=SamTransmit(pCommand,nCommandLength,pResponse,nResponseLength);
		return ((byte)rc==BCardResult.resultOk)?0:ErrorCode.ErrCodeCommon_E_ResponseStateWordErr;
	}
	private native static int TypeAReadBlockEncy(byte mode, byte blockIndex, byte keyIndex, byte[] key, byte[] retBuf);
	/**
	 * Reads pass the native result through unfolded, whereas typeAWriteBlockEncy folds its result
	 * to 0 or -7; typeAReadBlock and typeAReadValue below follow the same read pattern.
	 */
	public static int typeAReadBlockEncy(byte mode, byte blockIndex, byte keyIndex, byte[] key, byte[] retBuf){
		return TypeAReadBlockEncy(mode,blockIndex,keyIndex,key,retBuf);
	}
	private native static int TypeAWriteBlockEncy(byte mode, byte blockIndex, byte keyIndex, byte[] key, byte[] toWrite);
	public static int typeAWriteBlockEncy(byte mode, byte blockIndex, byte keyIndex, byte[] key, byte[] toWrite){
		int rc=TypeAWriteBlockEncy(mode,blockIndex,keyIndex,key,toWrite);
		return ((byte)rc==BCardResult.resultOk)?0:ErrorCode.ErrCodeCommon_E_ResponseStateWordErr;
	}
	private native static int TypeAAuth(byte mode, byte blockIndex, byte keyIndex, byte[] key);
	public static int typeAAuth(byte mode, byte blockIndex, byte keyIndex, byte[] key){
		int rc=TypeAAuth(mode,blockIndex,keyIndex,key);
		return ((byte)rc==BCardResult.resultOk)?0:ErrorCode.ErrCodeCommon_E_ResponseStateWordErr;
	}
	private native static int TypeAReadBlock(byte mode, byte blockIndex, byte[] retBuf);
	public static int typeAReadBlock(byte mode, byte blockIndex, byte[] retBuf){
		return TypeAReadBlock(mode,blockIndex,retBuf);
	}
	private native static int TypeAWriteBlock(byte mode, byte blockIndex, byte[] toWrite);
	public static int typeAWriteBlock(byte mode, byte blockIndex, byte[] toWrite){
		int rc=TypeAWriteBlock(mode,blockIndex,toWrite);
		return ((byte)rc==BCardResult.resultOk)?0:ErrorCode.ErrCodeCommon_E_ResponseStateWordErr;
	}
	private native static int TypeAReadValue(byte mode, byte blockIndex, byte[] retBuf);
	public static int typeAReadValue(byte mode, byte blockIndex, byte[] retBuf){
		return TypeAReadValue(mode,blockIndex,retBuf);
	}
	private native static int TypeAWriteValue(byte mode, byte blockIndex, byte[] toWrite);
	public static int typeAWriteValue(byte mode, byte blockIndex, byte[] toWrite){
		int rc=TypeAWriteValue(mode,blockIndex,toWrite);
		return ((byte)rc==BCardResult.resultOk)?0:ErrorCode.ErrCodeCommon_E_ResponseStateWordErr;
	}
	private native static int TypeAChangeValue(byte mode, byte blockIndex, byte keyIndex, byte[] keyValue);
	public static int typeAChangeValue(byte mode, byte blockIndex, byte keyIndex, byte[] keyValue){
		int rc=TypeAChangeValue(mode,blockIndex,keyIndex,keyValue);
		return ((byte)rc==BCardResult.resultOk)?0:ErrorCode.ErrCodeCommon_E_ResponseStateWordErr;
	}
	private native static int TypeATransferResume(byte mode, byte blockIndex, byte resumeValue);
	public static int typeATransferResume(byte mode, byte blockIndex, byte resumeValue){
		int rc=TypeATransferResume(mode,blockIndex,resumeValue);
		return ((byte)rc==BCardResult.resultOk)?0:ErrorCode.ErrCodeCommon_E_ResponseStateWordErr;
	}
	private native static int TypeAWriteControl(byte mode, byte blockIndex, byte[] params);
	public static int typeAWriteControl(byte mode, byte blockIndex, byte[] params){
		int rc=TypeAWriteControl(mode,blockIndex,params);
		return ((byte)rc==BCardResult.resultOk)?0:ErrorCode.ErrCodeCommon_E_ResponseStateWordErr;
	}
	private native static int TypeAOffFieldStrength();
	public static int typeAOffFieldStrength(){
		int rc=TypeAOffFieldStrength();
		return ((byte)rc==BCardResult.resultOk)?0:ErrorCode.ErrCodeCommon_E_ResponseStateWordErr;
	}
	private native static int TypeASetMcuSleep();
	public static int typeASetMcuSleep(){
		int rc=TypeASetMcuSleep();
		return ((byte)rc==BCardResult.resultOk)?0:ErrorCode.ErrCodeCommon_E_ResponseStateWordErr;
	}
	public static int typeAReadUltraLightCard(byte blockNo, byte[] retBuf) {
		// A null retBuf throws NullPointerException here; a buffer shorter than 16 bytes is
		// rejected before anything is sent.
		if(retBuf.length<16){
			return ErrorCode.ErrCodeCommon_E_InBufferTooShort;
		}
		// Fixed seven-byte command frame in which blockNo is the only byte supplied by the caller.
		byte[] sendBuff=new byte[7];
		sendBuff[0]= (byte) 0xFF;
		sendBuff[1]=(byte) 0x97;
		sendBuff[2]=0x10;
		sendBuff[3]=0x13;
		sendBuff[4]=0x01;
		sendBuff[5]=blockNo;
		sendBuff[6]=0x00;
		// 32 bytes leaves room for the 18-byte success reply, so recvBuff[16] below is always in
		// range whatever length comes back.
		byte[] recvBuff=new byte[32];
		// The native USBTransmit returns the response length (usbTransmit would fold it into 0 or
		// an error code).
		int len=USBTransmit(sendBuff,sendBuff.length,recvBuff,recvBuff.length);
		// A two-byte reply starting with 0xED is a rejected read; it ends in the same code as the
		// final fallthrough.
		if(len==2&&recvBuff[0]==(byte) 0xED)
		{
			/* 读块指令错误 */
			return ErrorCode.ErrCodeCommon_E_TypeAResponseAbnormal;
		}
		// Success needs exactly 18 bytes with resultOk at index 16; only the first 16 bytes are
		// copied into retBuf.
		if(recvBuff[16]==BCardResult.resultOk&&len==18)
		{
			System.arraycopy(recvBuff,0,retBuf,0,16);
			return 0;
		}
		return ErrorCode.ErrCodeCommon_E_TypeAResponseAbnormal;
	}
	public static int typeAWriteUltraLightCard(byte blockNo, byte[] data) {
		// Only data[0] to data[3] are sent, so longer arrays are accepted and the remaining bytes
		// ignored.
		if(data.length<4){
			return ErrorCode.ErrCodeCommon_E_InBufferTooShort;
		}
		// Eleven-byte frame: blockNo and the four data bytes sit between a fixed header and a
		// trailing 0x00.
		byte[] sendBuff= new byte[]{(byte) 0xFF, (byte) 0x97,0x10,
				0x14,0x05,blockNo,data[0],data[1],data[2],data[3],0x00};
		byte[] recvBuff=new byte[32];
		int len=USBTransmit(sendBuff,sendBuff.length,recvBuff,recvBuff.length);
		if(len==2&&recvBuff[0]==(byte) 0xEC)
		{
			/* 写块指令错误 */
			return ErrorCode.ErrCodeCommon_E_TypeAResponseAbnormal;
		}
		// Success is exactly a two-byte reply with resultOk first; 0xEC or any other reply gives
		// -9.
		if(len==2&&recvBuff[0]==BCardResult.resultOk)
		{
			return 0;
		}
		return ErrorCode.ErrCodeCommon_E_TypeAResponseAbnormal;
	}
}
