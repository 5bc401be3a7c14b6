package com.evtator.plsy.reader.sdk.intf;

import android.bluetooth.BluetoothDevice;
import android.graphics.Bitmap;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.evtator.plsy.reader.sdk.common.Info;

/**
 * Common API for every reader transport. Methods return an int result code, negative on failure,
 * and fill caller-supplied byte arrays as output.
 */
public interface IReader {
    public static final String SDKVersion = "V2.6.3";

    /**
     * 打开端口，无需带参数，直接打开
     *
     * @return 执行结果信息
     */
    public int SDT_OpenPort();

    /**
     * 关闭端口，需要在子类实现
     *
     * @return 执行结果信息
     */
    public int SDT_ClosePort();

    /**
     * 设置串口参数
     *
     * @param portname 串口名
     * @param baudrate 波特率
     */
    public void SDT_SetPortParam(String portname, int baudrate);

    /**
     * 获取端口名称
     *
     * @return 端口名称
     */
    public String getPortName();

    /**
     * 获取端口波特率
     *
     * @return 端口波特率
     */
    public int getBaudrate();

    /**
     * 身份证选卡操作
     *
     * @param pbUID 返回的卡片序列号
     * @return 执行结果信息
     */
    public int SDT_SelectIDCard(byte[] pbUID);

    /**
     * 读卡操作，读取身份证文字信息与照片信息
     *
     * @param msg 读取到的数据
     * @return 执行结果信息
     */
    public int SDT_ReadBaseMsg(byte[] msg);

    /**
     * Fills data with the card's extra identifiers; the return code reports success or failure.
     */
    public int SDT_ReadIINSNDN(byte[] data);

    public int SDT_ReadNewAppMsg(byte[] AppMsg);

    /**
     * 外部认证操作
     *
     * @return 执行结果信息
     */
    public int RTN_Authenticate();

    /**
     * Must be called before SDT_SelectIDCard; pucCardSN receives the serial number of the card
     * found.
     */
    public int SDT_FindIDCard(byte[] pucCardSN);

    /**
     * 打开端口，带蓝牙设备参数
     *
     * @param device 蓝牙设备
     * @return 执行结果信息
     */
    public int SDT_OpenPort(BluetoothDevice device);

    /**
     * 打开端口，带串口参数
     *
     * @param portName 端口名
     * @param baudrate 波特率
     * @return 执行结果信息
     */
    public int SDT_OpenPort(String portName, int baudrate);

    /**
     * 打开端口，带USB设备参数
     *
     * @param manager UsbManager
     * @param device  UsbDevice
     * @return 执行结果信息
     */
    public int SDT_OpenPort(UsbManager manager, UsbDevice device);

    /**
     * 解码身份证信息
     *
     * @param photo 读取到的信息字节
     * @return IDCardInfo，解码后的身份信息
     */
    public Info.IDCardInfo DecodeBaseMsg(byte[] photo);

    /**
     * Like DecodeBaseMsg, but for the buffer returned by SDT_ReadBaseFPMsg, which also holds
     * fingerprint data.
     */
    public Info.IDCardInfo DecodeBaseFPMsg(byte[] info);

    /**
     * 关闭SAM卡
     *
     * @return 执行结果信息
     */
    public int RTN_CloseSAM();

    /**
     * 设置SAM 供电参数
     *
     * @param winkled_time SAM卡供电参数
     * @return 执行结果信息
     */
    public int RTN_SetSAMPower(int winkled_time);

    /**
     * 概述：打开/关闭蜂鸣和指示灯
     *
     * @param uiWinkLedTime 蜂鸣时间
     * @param flag_Beep     蜂鸣开关
     * @param flag_Led      指示灯开关
     * @return 执行结果信息
     */
    public int SDT_TypeBBeepLed(int uiWinkLedTime, int flag_Beep, int flag_Led);

    /**
     * Type A counterpart of SDT_TypeBBeepLed, taking the same three arguments.
     */
    public int RTN_TypeABeepLed(int uiWinkLedTime, int flag_Beep, int flag_Led);

    /**
     * 概述：A验证密码
     *
     * @param sectorId 扇区
     * @param blockId  密码块
     * @param keyMode  密码的MODE
     * @param pucKey   密码
     * @return 执行结果信息
     */
    public int RTN_TypeAAuth(byte sectorId, byte blockId, byte keyMode, byte[] pucKey);

    public int RTN_TypeASearch();

    public int RTN_TypeAGetMcuVersion(byte[] FirmWareVer);

    /**
     * 概述：读取块数据
     *
     * @param keySet  密钥
     * @param block   块号
     * @param pucData 返回的块数据
     * @return 执行结果信息
     */
    public int RTN_TypeAReadBlock(byte keySet, byte block, byte[] pucData);

    /**
     * Note the argument order is block then keySet, the reverse of RTN_TypeAReadBlock.
     */
    public int RTN_TypeAWriteBlock(byte block, byte keySet, byte[] Data);

    public int RTN_TypeAWriteControl(byte block, byte keySet, byte[] keyA, byte[] control, byte[] keyB);

    public int RTN_TypeACheckProgramCode(byte[] code);

    public int RTN_TypeAChangeValue(byte keyMode, byte keySet, byte mode, byte[] uivalue);

    public int RTN_TypeAReadValue(byte keyMode, byte keySet, byte[] uivalue);

    public int RTN_TypeAWriteValue(byte keyMode, byte keySet, byte[] uivalue);

    public int RTN_TypeACloseFieldStrength();

    public int RTN_TypeATransferResume(byte keyMode, byte keySet, byte block);

    public int RTN_TypeAReadCID(byte[] CID_SN);

    public int RTN_TypeAReadBCardCID(byte[] CID_SN);

    public int RTN_TypeAReadBlockEncy(byte KeyMode, byte keySet, byte blockId, byte[] keyData, byte[] result);

    public int RTN_TypeAWriteBlockEncy(byte KeyMode, byte keySet, byte blockId, byte[] keyData, byte[] indata);

    public int RTN_TypeAReadUltraLightCard(byte SegementNo, byte[] outdata);

    public int RTN_TypeAWriteUltraLightCard(byte SegementNo, byte[] indata);

    public int RTN_TypeACpuActive();

    public int RTN_TypeACpuDeactive();

    /**
     * apduCmd is sent as-is; outApduResp must be large enough for the card's response.
     */
    public int RTN_TypeACpuAPDU(byte[] apduCmd, byte[] outApduResp);

    public int RTN_TypeASetMcuSleep();

    public int RTN_OpenSAM();

    public int RTN_ResetSAM();

    public int SDT_GetSAMStatus();

    public int SDT_GetSAMID(byte[] puiIDLen);

    public int SDT_GetSAMIDToStr(Info.SAMIDInfo info);

    /**
     * 获取SDK版本信息
     *
     * @return 版本信息字符串
     */
    public String getSDKVersion();

    public int smartLockGetIMEI(byte[] imie);

    public int smartLockOpen(int type, byte locked, byte closed);

    public int SDT_ReadBaseFPMsg(byte[] fp);

    public Bitmap RTN_DecodeWlt(byte[] wltdata);

    public void RTN_DecodeBaseMsg(byte[] photo, Info.IDCardInfo iDCardinfo);

    public int RTN_ReadBaseMsg(Info.IDCardInfo iDCardInfo);

    public int RTN_ReadBaseFPMsg(Info.IDCardInfo iDCardInfo);

    public int RTN_ReadNewAppMsg(Info.MoreAddrInfo NewappmsgdataInfo);

    /**
     * Interval between reads of successive packets; the return value reports whether it was
     * accepted.
     */
    public int setReadPackInterval(int interval);

    public int RTN_PSAMCard_ATRS(byte card_type, byte voltage_type, byte baudrate, byte[] cardParam);

    /**
     * slen and rlen are passed alongside the arrays; implementations may use the array lengths
     * instead.
     */
    public int RTN_PSAMCard_SendCmd(byte[] send, int slen, byte[] recv, int rlen);

    public int RTN_PSAMCard_PowerOff();

    void setBaudrate(int baudrate);

    void setPortName(String portname);

    void setDebug(boolean debug);

    public boolean isDebug();

    int RTN_GetBatteryLevel();

    public void writeLog(String log);
}
