/*
 * Implements IReader by forwarding supported operations to one CommonReader and returning
 * ErrCodeCommon_E_NotSupported (-15) for the rest, including all SDT_OpenPort overloads,
 * SDT_ClosePort, the SAM open, close, power and reset calls and the PSAM calls. The RTN_ read
 * methods allocate a fixed-size buffer, let the reader fill it, and only on success hand it to
 * Common for parsing into Info objects. The debug flag and the IFrame are shared state pushed down
 * to the reader and the frame. setDebug reaches a frame only if one is already set, and setFrame
 * does not pass the flag on, so a frame set after setDebug keeps its own debug setting.
 */
package com.evtator.plsy.reader.sdk.common;

import android.bluetooth.BluetoothDevice;
import android.graphics.Bitmap;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.evtator.plsy.reader.sdk.dewlt.DecodePhoto;
import com.evtator.plsy.reader.sdk.frame.intf.IFrame;
import com.evtator.plsy.reader.sdk.intf.IReader;

/**
 * An IReader backed by CommonReader. Operations this path does not provide return
 * ErrCodeCommon_E_NotSupported.
 */
public class CommonImpl implements IReader {
	private static final String TAG = "CommonImpl";
	/**
	 * Assigned once in the constructor and never replaced, so the null check in setDebug always
	 * passes.
	 */
	private CommonReader mReader;
    private boolean isDebug = false;
    
    /**
     * Null until setFrame is called; setReadPackInterval returns 0 while it is null.
     */
    private IFrame mFrame;
	
	public CommonImpl() {
		mReader = new CommonReader();
	}

	@Override
	public boolean isDebug() {
		return isDebug;
	}

	@Override
	public void setDebug(boolean isDebug) {
		this.isDebug = isDebug;
		if(mReader != null) {
			mReader.setIs_debug(isDebug);
		}
		
		if(mFrame != null) {
			mFrame.setDebug(isDebug);
		}
	}
	
	
	
	public IFrame getFrame() {
		return mFrame;
	}

	/**
	 * The reader receives the same frame, so both objects refer to one IFrame; a null frame is
	 * passed on as well.
	 */
	public void setFrame(IFrame frame) {
		this.mFrame = frame;
		this.mReader.setFrame(mFrame);
	}

	@Override
	public int SDT_GetSAMStatus() {
		return mReader.GetSamStatus();
	}
	@Override
	public int SDT_GetSAMID(byte[] sam) {
		return mReader.GetSamId(sam);
	}
	@Override
	public int SDT_GetSAMIDToStr(Info.SAMIDInfo si) {
		byte[] tSam = new byte[16];
		int ret = mReader.GetSamId(tSam);
		// Only a positive GetSamId result leads to parsing the 16-byte buffer, and the parse
		// result then replaces it; zero or a negative code is returned untouched and si is left
		// unfilled.
		if(ret > 0) {
			ret = Common.parseSAMID(si,tSam);
		}
		return ret;
	}
	@Override
	public int SDT_FindIDCard(byte[] pucCardSN) {
		return mReader.findIDCard(pucCardSN);
	}

	@Override
	public int SDT_SelectIDCard(byte[] pbUID) {
		return mReader.selectIDCard(pbUID);
	}
	@Override
	public int SDT_ReadIINSNDN(byte[] iinSnBaseData) {
		return mReader.getIDCardCID(iinSnBaseData);
	}
	@Override
	public int SDT_ReadBaseMsg(byte[] baseData) {
		return mReader.ReadBaseMsg(baseData);
	}
	@Override
	public int SDT_ReadBaseFPMsg(byte[] fpBaseData) {
		return mReader.ReadBaseFPMsg(fpBaseData);
	}
	@Override
	public int SDT_ReadNewAppMsg(byte[] appData) {
		return mReader.ReadNewAppMsg(appData);
	}
	@Override
	public int SDT_OpenPort(String info, int baudRate) {
		// Opening the port is not handled by this implementation.
		return ErrorCode.ErrCodeCommon_E_NotSupported;
	}
	@Override
	public int SDT_OpenPort() {
		return ErrorCode.ErrCodeCommon_E_NotSupported;
	}
	@Override
	public int SDT_OpenPort(UsbManager usbManager, UsbDevice usbDevice) {
		return ErrorCode.ErrCodeCommon_E_NotSupported;
	}

	@Override
	public int SDT_OpenPort(BluetoothDevice bluetoothDevice) {
		return ErrorCode.ErrCodeCommon_E_NotSupported;
	}

	@Override
	public int SDT_ClosePort() {
		return ErrorCode.ErrCodeCommon_E_NotSupported;
	}
	
	@Override
	public int RTN_OpenSAM() {
		return ErrorCode.ErrCodeCommon_E_NotSupported;
	}
	
	@Override
	public int RTN_CloseSAM() {
		return ErrorCode.ErrCodeCommon_E_NotSupported;
	}
	
	@Override
	public int RTN_SetSAMPower(int isPowerUp) {
		return ErrorCode.ErrCodeCommon_E_NotSupported;
	}
	
	@Override
	public int RTN_ResetSAM() {
		return ErrorCode.ErrCodeCommon_E_NotSupported;
	}
	@Override
	public int RTN_GetBatteryLevel() {
		return ErrorCode.ErrCodeCommon_E_NotSupported;
	}
	
	
	
	@Override
	public int RTN_Authenticate() {
		return mReader.Authenticate();
	}
	@Override
	public int RTN_ReadBaseMsg(Info.IDCardInfo iDCardInfo) {
		// The reader fills a 1300-byte buffer; any nonzero result skips parsing and is returned as
		// is.
		byte[] baseData = new byte[1300];
		int ret = mReader.ReadBaseMsg(baseData);
		if(ret==0) {
			if(isDebug())
			{
				String datas = "";
				// The debug dump covers only the first 256 bytes, each written as 0x plus two hex
				// digits and comma separated, for example 0x01,0xff, since String.format renders
				// the byte -1 as ff.
				for(int z = 0;z < 256;z++) {
					datas += "0x"+String.format("%02x",baseData[z]);
					if(z < 255) {
						datas += ",";
					}
				}
				writeLog("baseinfo is:"+datas+"\n");
			}
			return Common.ParseBaseData(baseData,iDCardInfo);
		}
		else return ret;
	}
	@Override
	public int RTN_ReadBaseFPMsg(Info.IDCardInfo input) {
		// 2400 bytes, larger than the base-message buffer; success is 0 here too.
		byte[] baseData = new byte[2400];
		int ret = mReader.ReadBaseFPMsg(baseData);
		if(ret==0) {
			if(isDebug())
			{
				String datas = "";
				// Same 256-byte dump as RTN_ReadBaseMsg under the same label, so the two reads
				// look alike in the log.
				for(int z = 0;z < 256;z++) {
					datas += "0x"+String.format("%02x",baseData[z]);
					if(z < 255) {
						datas += ",";
					}
				}
				writeLog("baseinfo is:"+datas+"\n");
			}
			return Common.ParseBaseFPData(baseData,input);
		}
		else return ret;
	}
	@Override
	public int RTN_ReadNewAppMsg(Info.MoreAddrInfo MAI) {
		byte[] baseData = new byte[284];
		int ret = mReader.ReadNewAppMsg(baseData);
		// Here success is a result of at least 280 rather than 0; smaller values, 0 included, are
		// returned without parsing.
		if(ret>=280) {
			// Big-endian length from the first two bytes, read unsigned. For example, bytes 0x01,0x10
			// give 272.
			int len = (baseData[0] & 0xFF)*256+(baseData[1] & 0xFF);
			return Common.parseMoreAddrInfo(MAI,baseData, len);
		}
		else return ret;
	}

	@Override
	public int RTN_TypeASearch() {
		return mReader.typeAFindCard();
	}
	@Override
	public int RTN_TypeAReadCID(byte[] retBuf) {
		return mReader.typeAReadCID(retBuf);
	}
	@Override
	public int RTN_TypeACpuActive() {
		return mReader.CPUCardActive();
	}
	
	@Override
	public int RTN_TypeACpuDeactive() {
		return mReader.CPUCardDeactive();
	}
	
	/**
	 * The type A auth, block, value, transfer, control and program-code calls below have no
	 * CommonReader path and all return -15, while the encrypted block read and write are
	 * forwarded.
	 */
	@Override
	public int RTN_TypeAAuth(byte authMode, byte SectorNo, byte keyMode,
			byte[] password) {
		return ErrorCode.ErrCodeCommon_E_NotSupported;
	}
	
	@Override
	public int RTN_TypeAReadBlock(byte authMode, byte BlockNo, byte[] retBuf) {
		return ErrorCode.ErrCodeCommon_E_NotSupported;
	}
	
	@Override
	public int RTN_TypeAWriteBlock(byte authMode, byte index, byte[] data) {
		return ErrorCode.ErrCodeCommon_E_NotSupported;
	}
	
	@Override
	public int RTN_TypeAChangeValue(byte authMode, byte index, byte mode,
			byte[] data) {
		return ErrorCode.ErrCodeCommon_E_NotSupported;
	}
	
	@Override
	public int RTN_TypeAReadValue(byte authMode, byte index, byte[] retBuf) {
		return ErrorCode.ErrCodeCommon_E_NotSupported;
	}
	
	@Override
	public int RTN_TypeAWriteValue(byte authMode, byte index, byte[] data) {
		return ErrorCode.ErrCodeCommon_E_NotSupported;
	}
	@Override
	public int RTN_TypeATransferResume(byte authMode, byte index, byte mode) {
		return ErrorCode.ErrCodeCommon_E_NotSupported;
	}
	@Override
	public int RTN_TypeAWriteControl(byte authMode, byte index, byte[] data,
			byte[] dstBlock, byte[] retBuf) {
		return ErrorCode.ErrCodeCommon_E_NotSupported;
	}
	@Override
	public int RTN_TypeACheckProgramCode(byte[] code) {
		return ErrorCode.ErrCodeCommon_E_NotSupported;
	}
	@Override
	public int RTN_TypeAGetMcuVersion(byte[] FirmWareVer) {
		return mReader.typeAReadVersion(FirmWareVer);
	}
	@Override
	public int RTN_TypeACloseFieldStrength() {
		return mReader.closeFieldStrength();
	}
	
	@Override
	public int RTN_TypeASetMcuSleep() {
		return ErrorCode.ErrCodeCommon_E_NotSupported;
	}
	@Override
	public int RTN_TypeACpuAPDU(byte[] sendBuff, byte[] recvBuff){
		return mReader.CPUCardAPDU(sendBuff, recvBuff);
	}
	@Override
	public int RTN_TypeAReadBlockEncy(byte sectorNo, byte blockNo, byte authMode, byte[] password, byte[] result){
		return mReader.ReadBlockEncy(sectorNo, blockNo, authMode, password, result);
	}	
	@Override
	public int RTN_TypeAWriteBlockEncy(byte sectorNo, byte blockNo, byte authMode, byte[] password, byte[] content){
		return mReader.WriteBlockEncy(sectorNo, blockNo, authMode, password, content);	
	}	
	@Override
	public int RTN_TypeAReadBCardCID(byte[] info) {
		return mReader.getCIDByACardCMD(info);
	}
	
	@Override
	public int RTN_TypeAReadUltraLightCard(byte blockNo, byte[] retBuf) {
		return mReader.readMifareUL(blockNo,retBuf);
	}
	@Override
	public int RTN_TypeAWriteUltraLightCard(byte blockNo, byte[] data) {
		return mReader.writeMifareUL(blockNo, data);
	}
	@Override
	public int SDT_TypeBBeepLed(int iOnMSec, int iOffMSec, int iBeepCount) {
		return mReader.typeBBeepLed(iOnMSec,iOffMSec,iBeepCount);
	}
	@Override
	public int RTN_TypeABeepLed(int iOnMSec, int iOffMSec, int iBeepCount) {
		return mReader.typeABeepLed(iOnMSec,iOffMSec,iBeepCount);
	}
	@Override
	public int RTN_PSAMCard_PowerOff() {
		return ErrorCode.ErrCodeCommon_E_NotSupported;
	}
	@Override
	public int RTN_PSAMCard_ATRS(byte bEnableIFSD, byte TypeATRS,
			byte bSend_rST, byte[] ATR_RTS) {
		return ErrorCode.ErrCodeCommon_E_NotSupported;
	}
	@Override
	public int RTN_PSAMCard_SendCmd(byte[] sendBuff, int nCommandLength,
			byte[] recvBuff, int nResponseLength) {
		return ErrorCode.ErrCodeCommon_E_NotSupported;
	}

	@Override
	public String getSDKVersion() {
		// SDKVersion is not declared in this class, so it is the constant inherited from IReader.
		return SDKVersion;
	}
	
	@Override
	public void RTN_DecodeBaseMsg(byte[] WltData, Info.IDCardInfo pInfo) {
		Common.RTN_DecodeBaseMsg(WltData, pInfo);
	}

	@Override
	public Bitmap RTN_DecodeWlt(byte[] wltData) {
		return DecodePhoto.RTN_DecodeWlt(wltData);
	}

	@Override
	public Info.IDCardInfo DecodeBaseMsg(byte[] baseData) {
		return Common.DecodeBaseMsg(baseData);
	}

	@Override
	public Info.IDCardInfo DecodeBaseFPMsg(byte[] baseData) {
		return Common.DecodeBaseFPMsg(baseData);
	}

	@Override
	public void writeLog(String log) {
		if(isDebug()) {
			// Debug is checked again here, so the dump loops and any other caller log nothing
			// while debug is off.
			ReaderLog.getInstance().writeLog(log);
		}
	}
	
	@Override
	public String getPortName() {
		// Port name and baud rate are not kept: this getter returns null, and the setters, like
		// SDT_SetPortParam, discard their arguments.
		return null;
	}

	@Override
	public void setPortName(String portName) {
	}

	@Override
	public int getBaudrate() {
		// Returns -15 instead of a rate, so a caller reading this as a baud rate gets a negative
		// number.
		return ErrorCode.ErrCodeCommon_E_NotSupported;
	}

	@Override
	public void setBaudrate(int baudrate) {
	}

	@Override
	public void SDT_SetPortParam(String portName, int baudrate) {
	}

	@Override
	public int setReadPackInterval(int millisec) {
		if(mFrame != null) {
			return mFrame.setReadPackInterval(millisec);
		}
		return 0;
	}

	@Override
	public int smartLockOpen(int lockCount, byte assiMode, byte keyEffectTime) {
		return ErrorCode.ErrCodeCommon_E_NotSupported;
	}

	@Override
	public int smartLockGetIMEI(byte[] lockImei) {
		return ErrorCode.ErrCodeCommon_E_NotSupported;
	}
}
