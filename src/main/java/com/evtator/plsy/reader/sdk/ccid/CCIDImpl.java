/*
 * Implements IReader for a CCID card reader by forwarding calls to static CCIDReader methods; the
 * class holds no connection itself, only a debug flag. SDT_OpenPort applies the authorization mode
 * in Common.authWay. The ID-card read methods hand raw buffers to Common for parsing, while the
 * Type A card methods check block, key and command arguments before passing them on. PSAM calls
 * map onto opening, transmitting to and closing a second, separately named SAM reader. Decoding
 * goes to Common and DecodePhoto, and features this reader lacks return the not-supported code.
 */
package com.evtator.plsy.reader.sdk.ccid;

import android.bluetooth.BluetoothDevice;
import android.graphics.Bitmap;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.SystemClock;

import com.evtator.plsy.device.sdk.DeviceInfo;
import com.evtator.plsy.device.sdk.DeviceModel;
import com.evtator.plsy.reader.sdk.common.AuthWay;
import com.evtator.plsy.reader.sdk.common.Common;
import com.evtator.plsy.reader.sdk.common.ErrorCode;
import com.evtator.plsy.reader.sdk.common.Info;
import com.evtator.plsy.reader.sdk.dewlt.DecodePhoto;
import com.evtator.plsy.reader.sdk.intf.IReader;

public class CCIDImpl implements IReader {
	/**
	 * Name used to find the card reader; the SAM reader below is opened by its own name.
	 */
	private static final String mStrReaderName = "Evtator Card Reader 00 00";
	private static final String mStrSamReaderName = "Evtator Card Reader 00 01";
	public static final byte[] A20_CMD_CLOSE_FIELD = {(byte)0xFF, (byte)0x97, 0x10, 0x12, 0x00};
	public static final byte[] A20_CMD_MCU_SLEEP = {(byte)0xFF, (byte)0x97, 0x10, 0x15, 0x00};

	private static final String TAG = "CCIDImpl";
	public CCIDImpl(){
	}

	@Override
	public int SDT_OpenPort() {
		// Under model-based authorization, an unknown device model is refused before any reader is
		// opened.
		if(Common.authWay.equals(AuthWay.BY_DEVMODEL) && DeviceInfo.getDeviceModel().equals(DeviceModel.UNKNOWN)){
			return ErrorCode.ErrCodeCommon_E_UnauthBymodel;
		}
		int ret = CCIDReader.findAndOpenReader(mStrReaderName);
		// The MCU-version check runs only when the reader opened with 0; any other open result is
		// returned unchanged.
		if(ret == 0 && Common.authWay.equals(AuthWay.BY_MCUVERSION))
		{
			// 通过读取MCU版本确认读卡器可用，最多尝试3次
			for(int i=0;i<3;i++)
			{
				// A positive version length counts as success and turns the result into 0. After
				// three failed reads the result stays the MCU-version authorization error. The 100
				// ms pause follows every failed attempt, including the last, so a full failure
				// adds about 300 ms.
				ret = CCIDReader.typeAGetMcuVersion(null);
				if(ret > 0)
				{
					ret = 0;
					break;
				}else{
					ret = ErrorCode.ErrCodeCommon_E_UnauthByMcuversion;
				}
				
				SystemClock.sleep(100);
			}
		}
		return ret;
	}
	
	@Override
	public int SDT_ClosePort() {
		return CCIDReader.closeReader();
	}
	
	@Override
	public int SDT_GetSAMStatus() {
		return CCIDReader.typeBGetSAMStatus();
	} 

	@Override
	public int SDT_GetSAMID(byte[] pSamid) {
		return CCIDReader.typeBGetSAMID(pSamid);
	}

	@Override
	public int SDT_GetSAMIDToStr(Info.SAMIDInfo pstruSAMID) {
		byte[] samid = new byte[16];
		int ret = CCIDReader.typeBGetSAMID(samid);
		// Only a positive SAM ID length is parsed; zero or negative results are returned as they
		// are.
		if(ret > 0)
		{
			ret = Common.parseSAMID(pstruSAMID, samid);
		}
		return ret;
	}

	@Override
	public int SDT_FindIDCard(byte[] pRATBuff) {
		return CCIDReader.typeBFindCard(pRATBuff);
	}

	@Override
	public int SDT_SelectIDCard(byte[] pChipSn) {
		return CCIDReader.typeBSelectCard(pChipSn);
	}

	@Override
	public int SDT_ReadIINSNDN(byte[] pRATBuff) {
		return CCIDReader.typeBReadCardNo(pRATBuff);
	}

	@Override
	public int SDT_ReadBaseMsg(byte[] pRATBuff) {
		return CCIDReader.typeBReadBaseMsg(pRATBuff);
	}

	@Override
	public int SDT_ReadBaseFPMsg(byte[] pRATBuff) {
		return CCIDReader.typeBReadBaseFPMsg(pRATBuff);
	}

	@Override
	public int SDT_ReadNewAppMsg(byte[] pRATBuff) {
		return CCIDReader.typeBReadNewAppMsg(pRATBuff);
	}

	@Override
	public int RTN_SetSAMPower(int bOnOff) {
		return CCIDReader.typeBSetSAMPower(bOnOff);
	}
	
////////////////以下是业务接口/////////////////
	@Override
	public int RTN_Authenticate() {
		// 一. 寻卡选卡
		byte[] ATR = new byte[4];

		// 寻卡
		int len = CCIDReader.typeBFindCard(ATR);
		// Any negative result is replaced by this class's own find or select error, so the
		// lower-level cause is not passed on; the ATR and chip serial buffers are discarded.
		if(len < 0)
		{
			return ErrorCode.ErrCodeCommon_E_FindBCardFail;
		}
		
		byte[] chipsn = new byte[8];
		// 选卡
		len = CCIDReader.typeBSelectCard(chipsn);
		if(len < 0)
		{
			return ErrorCode.ErrCodeCommon_E_SelectBCardFail;
		}
		
		return 0;
	}
	
	@Override
	public int RTN_ReadBaseMsg(Info.IDCardInfo idCardInfo) {
		byte[] baseMsg = new byte[1300];
		
		int len = CCIDReader.typeBReadBaseMsg(baseMsg);
		// This read reports success with 0, and only then is the 1300-byte buffer parsed; any
		// other value, positive or negative, goes back to the caller.
		if(len == 0)
		{
			return Common.ParseBaseData(baseMsg, idCardInfo);
		}else {
			return len;
		}
	}
	
	@Override
	public int RTN_ReadBaseFPMsg(Info.IDCardInfo idCardInfo) {
		byte[] baseAndFPMsg = new byte[2400];
		
		// Same 0-means-success rule as the base read, with a 2400-byte buffer for text plus
		// fingerprint data.
		int len = CCIDReader.typeBReadBaseFPMsg(baseAndFPMsg);
		if(len == 0)
		{
			return Common.ParseBaseFPData(baseAndFPMsg, idCardInfo);
		}else {
			return len;
		}
	}
	
	@Override
	public int RTN_ReadNewAppMsg(Info.MoreAddrInfo moreInfo) {
		byte[] moreMsg = new byte[284];
		
		int len = CCIDReader.typeBReadNewAppMsg(moreMsg);
		if(len == 0)
		{
			// Data length is little-endian in the first two bytes, read unsigned. For example, 0x10,
			// 0x01 gives 16 + 256 = 272.
			int datalen = (moreMsg[0] & 0xFF) + (moreMsg[1] & 0xFF) * 256;
			len = Common.parseMoreAddrInfo(moreInfo, moreMsg, datalen);
		}else {
			return len;
		}
		
		return len;
	}
	
	@Override
	public int RTN_TypeASearch(){
		return CCIDReader.typeASearch();
	}
	
	@Override
	public int RTN_TypeAReadCID(byte[] cid){
		return CCIDReader.typeAReadCID(cid);
	} 
	
	@Override
	public int RTN_TypeACpuActive(){
		// The activation reply lands in a throwaway 34-byte buffer; callers get only the return
		// code.
		return CCIDReader.typeACpuActive(new byte[34]);
	}
	
	@Override
	public int RTN_TypeACpuDeactive(){
		return CCIDReader.typeACpuDeactive();
	}

	@Override
	public int RTN_TypeAGetMcuVersion(byte[] buf){
		return CCIDReader.typeAGetMcuVersion(buf);
	}

	@Override
	public int RTN_TypeACloseFieldStrength(){
		return CCIDReader.typeAOffFieldStrength();
	}
	
	@Override
	public int RTN_TypeASetMcuSleep(){
		return CCIDReader.typeASetMcuSleep();
	}
	
	@Override
	public int RTN_TypeACpuAPDU(byte[] commandApdu, byte[] resultData) {
		// Whole array lengths are passed, so the entire commandApdu is sent and the full size of
		// resultData is offered for the reply.
		return CCIDReader.typeACpuAPDU(commandApdu, commandApdu.length, resultData, resultData.length);
	}
	
	@Override
	public int RTN_TypeAReadBlockEncy(byte block, byte keyid, byte keyType, byte[] key, byte[] resultData) {
		// Blocks above 0x3F and key ids above 3 are rejected with the block-number error before
		// anything is sent; the encrypted write and auth below use the same checks.
		if(block > 0x3F || keyid > 3){
			return ErrorCode.ErrCodeCommon_E_BlockNoErr;
		}
		
		// Only 0x60 and 0x61 are accepted as key types; other values get the encryption-type
		// error.
		if(keyType != 0x60 && keyType != 0x61) 
			return ErrorCode.ErrCodeCommon_E_EncyTypeErr;
		
		return CCIDReader.typeAReadBlockEncy(block, keyid, keyType, key, resultData);
	}
	
	@Override
	public int RTN_TypeAWriteBlockEncy(byte block, byte keyid, byte keyType, byte[] key, byte[] writeData) {
		if(block > 0x3F || keyid > 3){
			return ErrorCode.ErrCodeCommon_E_BlockNoErr;
		}
		
		if(keyType != 0x60 && keyType != 0x61) 
			return ErrorCode.ErrCodeCommon_E_EncyTypeErr;
		
		return CCIDReader.typeAWriteBlockEncy(block, keyid, keyType, key, writeData);
	}
	
	@Override
	public int RTN_TypeAAuth(byte block, byte keyid, byte keyType, byte[] key) {
		if(block > 0x3F || keyid > 3){
			return ErrorCode.ErrCodeCommon_E_BlockNoErr;
		}
		
		if(keyType != 0x60 && keyType != 0x61) 
			return ErrorCode.ErrCodeCommon_E_EncyTypeErr;
		
		return CCIDReader.typeAAuth(block, keyid, keyType, key);
	}
	
	@Override
	public int RTN_TypeAReadBlock(byte block, byte keyType, byte[] resultData) {
		// Here keyType is range-checked like a key id and shares the block-number error code.
		if(block > 0x3F || keyType > 3){
			return ErrorCode.ErrCodeCommon_E_BlockNoErr;
		}

		return CCIDReader.typeAReadBlock(block, keyType, resultData);
	}

	@Override
	public int RTN_TypeAWriteBlock(byte block, byte keyType, byte[] writeData) {
		if(block > 0x3F || keyType > 3){
			return ErrorCode.ErrCodeCommon_E_BlockNoErr;
		}
		
		return CCIDReader.typeAWriteBlock(block, keyType, writeData);
	}
	
	@Override
	public int RTN_TypeAReadValue(byte block, byte keyType, byte[] resultData) {
		// Value operations allow a smaller block range, at most 0x0F.
		if(block > 0x0F || keyType > 3){
			return ErrorCode.ErrCodeCommon_E_BlockNoErr;
		}

		return CCIDReader.typeAReadValue(block, keyType, resultData);
	}
	
	@Override
	public int RTN_TypeAWriteValue(byte block, byte keyType, byte[] writeData) {
		if(block > 0x0F || keyType > 3){
			return ErrorCode.ErrCodeCommon_E_BlockNoErr;
		}
		
		return CCIDReader.typeAWriteValue(block, keyType, writeData);
	}
	
	@Override
	public int RTN_TypeAChangeValue(byte block, byte keyType, byte command, byte[] writeData) {
		if(block > 0x0F || keyType > 3){
			return ErrorCode.ErrCodeCommon_E_BlockNoErr;
		}
		
		// Only commands 0xC0 and 0xC1 pass; anything else gets the encryption-type error.
		if(command != (byte)0xC0 && command != (byte)0xC1) 
		{
			return ErrorCode.ErrCodeCommon_E_EncyTypeErr;
		}

		return CCIDReader.typeAChangeValue(block, keyType, command, writeData);
	}
	
	@Override
	public int RTN_TypeATransferResume(byte block, byte keyType,byte command) {
		if(block > 0x0F || keyType > 3){
			return ErrorCode.ErrCodeCommon_E_BlockNoErr;
		}
		
		if(command != (byte)0xC0 && command != (byte)0xC1) 
		{
			return ErrorCode.ErrCodeCommon_E_EncyTypeErr;
		}
		
		return CCIDReader.typeATransferResume(block, keyType, command);
	}
	
	@Override
	public int RTN_TypeAWriteControl(byte block, byte keyType, byte[] keyA, byte[] keyCtl, byte[] keyB) {
		if(block > 0x0F || keyType > 3){
			return ErrorCode.ErrCodeCommon_E_BlockNoErr;
		}
		
		// The 16-byte block is laid out as keyA, keyB, then keyCtl, not in argument order. keyA
		// and keyB need at least 6 bytes and keyCtl 4, or System.arraycopy throws
		// ArrayIndexOutOfBoundsException.
		byte[] writeData = new byte[16]; 
		
		System.arraycopy(keyA, 0, writeData, 0, 6);
		System.arraycopy(keyB, 0, writeData, 6, 6);
		System.arraycopy(keyCtl, 0, writeData, 12, 4);
		
		return CCIDReader.typeAWriteControl(block, keyType, writeData);
	}

	@Override
	public int RTN_OpenSAM() {
		return CCIDReader.openSamReader(mStrSamReaderName);
	}

	@Override
	public int RTN_CloseSAM() {
		return CCIDReader.closeSAMReader();
	}

	@Override
	public int RTN_ResetSAM() {
		return CCIDReader.resetSAMReader();
	}
	
	@Override
	public int RTN_PSAMCard_ATRS(byte num, byte bCpuSpeed, byte bMode, byte[] atr){
		// Only opens the SAM reader by name; num, speed, mode and atr are not used, so atr is left
		// unfilled.
		return CCIDReader.openSamReader(mStrSamReaderName);
	}
	
	@Override
	public int RTN_PSAMCard_SendCmd(byte[] sendBuff, int sendLen, byte[] recvBuff, int recvLen){
		return CCIDReader.samTransmit(sendBuff, sendLen, recvBuff, recvLen);
	}
	
	@Override
	public int RTN_PSAMCard_PowerOff(){
		// Powering off the PSAM closes the SAM reader, the counterpart of the open done by the ATR
		// call.
		return CCIDReader.closeSAMReader();
	}
	
	@Override
	public int RTN_TypeAReadUltraLightCard(byte page, byte[] buf){
		return CCIDReader.typeAReadUltraLightCard(page, buf);
	}
	
	@Override
	public int RTN_TypeAWriteUltraLightCard(byte page, byte[] buf){
		return CCIDReader.typeAWriteUltraLightCard(page, buf);
	}
////////////////以下接口跟具体读卡器连接无关／////////////////
	@Override
	public void RTN_DecodeBaseMsg(byte[] baseMsg, Info.IDCardInfo idCardInfo){
		Common.RTN_DecodeBaseMsg(baseMsg, idCardInfo);
	}
	
	@Override
	public Bitmap RTN_DecodeWlt(byte[] wltdata) {
		return DecodePhoto.RTN_DecodeWlt(wltdata);
	}

	@Override
	public Info.IDCardInfo DecodeBaseMsg(byte[] baseMsg) {
		return Common.DecodeBaseMsg(baseMsg);
	}
	
	@Override
	public Info.IDCardInfo DecodeBaseFPMsg(byte[] baseFpMsg) {
		return Common.DecodeBaseFPMsg(baseFpMsg);
	}

	@Override
	public boolean isDebug() {
		// The flag is only stored and returned here.
		return isDebug;
	}

	private boolean isDebug = false;
	@Override
	public void setDebug(boolean is_debug) {
		isDebug = is_debug;
	}

	@Override
	public String getSDKVersion() {
		return SDKVersion;
	}

	@Override
	public int RTN_TypeACheckProgramCode(byte[] code) {
		// This reader has no such feature, so callers get the not-supported code.
		return ErrorCode.ErrCodeCommon_E_NotSupported;
	}

	@Override
	public int RTN_TypeABeepLed(int eachBuzzerLightOn, int eachLedLightOff,
			int sendCount) {
		return ErrorCode.ErrCodeCommon_E_NotSupported;
	}
	
	@Override
	public int SDT_OpenPort(UsbManager manager, UsbDevice device) {
		// Only the argument-free SDT_OpenPort opens this reader; the USB-manager, serial and
		// Bluetooth variants return not-supported.
		return ErrorCode.ErrCodeCommon_E_NotSupported;
	}

	@Override
	public int SDT_OpenPort(String comName, int baud) {
		return ErrorCode.ErrCodeCommon_E_NotSupported;
	}
	
	@Override
	public int SDT_OpenPort(BluetoothDevice device) {
		return ErrorCode.ErrCodeCommon_E_NotSupported;
	}
	
	/**
	 * Port parameters have no meaning for this reader and are ignored.
	 */
	@Override
	public void SDT_SetPortParam(String comName, int baud) {
		
	}

	@Override
	public int RTN_TypeAReadBCardCID(byte[] cid) {
		return ErrorCode.ErrCodeCommon_E_NotSupported;
	}

	@Override
	public int RTN_GetBatteryLevel() {
		return ErrorCode.ErrCodeCommon_E_NotSupported;
	}

	@Override
	public void writeLog(String text) {
		
	}

	@Override
	public int setReadPackInterval(int interval) {
		// Reports success without storing the interval.
		return 0;
	}

	@Override
	public int getBaudrate() {
		return ErrorCode.ErrCodeCommon_E_NotSupported;
	}

	@Override
	public void setBaudrate(int baudrate) {
		
	}

	@Override
	public String getPortName() {
		// This reader has no port name, so null is returned.
		return null;
	}

	@Override
	public void setPortName(String name) {
		
	}

	@Override
	public int smartLockGetIMEI(byte[] imeiBuf) {
		return ErrorCode.ErrCodeCommon_E_NotSupported;
	}

	@Override
	public int smartLockOpen(int lockid, byte status, byte mode) {
		return ErrorCode.ErrCodeCommon_E_NotSupported;
	}

	@Override
	public int SDT_TypeBBeepLed(int nRuntimeMs, int nDelayTimeMs,
			int nTrickNum) {
		// ccid直接成功返回,不做处理
		return 0;
	}
}
