package com.evtator.plsy.reader.sdk.ble;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.evtator.plsy.reader.sdk.common.CommonImpl;

import java.util.Arrays;

/**
 * Bluetooth reader that forwards each SDK call to BleReader, and hands BleReader's frame to
 * CommonImpl through setFrame.
 */
public class BleImpl extends CommonImpl {
	private final static String TAG="BtImpl";
	
    public BleImpl(Context context) {

        mReader = new BleReader(context);
        setFrame(mReader.getFrame());
    }

    /** \ingroup interfaces
*
*  功能：本函数用于使能通讯端口。在其他函数调用前手工调用。。</br> 
*  源语言：Java </br>
*
*  @param [in]
*          device, 蓝牙设备
*  @return </br>1>=0   表示成功 </br>
*  2><0  表示失败</br>
*
***/    
    @Override
    public  int SDT_OpenPort(BluetoothDevice device)  {
    	return mReader.openDevice(device);
    }

/** \ingroup interfaces
*
*  功能：该函数用于关闭读卡设备和计算机的连接。 </br> 
*  源语言：Java </br>
*
*  @param </br>
*  @return < 0   表示失败</br>
*
***/        
    @Override
    public int SDT_ClosePort() {
    	return mReader.closeDevice();
    }  
    
  
    
  		       
    
/** \ingroup interfaces
*
*  功能：取PSAM复位信息，可用复位多张卡。卡号会被记住，供后续指令使用。 </br> 
*  源语言：Java </br>
*
*  @param [in]
*           byCardNo   卡号 </br>
*           byCOMID    串口编号 </br>
*           byBaudRate 波特率 </br>
*  @param [out]
*           aucBuffer  返回数据 </br>
*
*  @return > 0  表示成功，返回 ATR 数据串长度 </br>
*  <  0 表示失败</br>
*
***/
    @Override
    public  int RTN_PSAMCard_ATRS(byte byCardNo, byte byCOMID, byte byBaudRate, byte[] aucBuffer)  {
    	 // The card number is remembered so later SendCmd and PowerOff calls address the card
    	 // reset last.
    	 mPsamCardId = byCardNo;
    	 return mReader.PSAMReadATR(byCardNo, byCOMID, byBaudRate, aucBuffer);
     }  
     

/** \ingroup interfaces
*
*  功能：向最近复位的PSAM卡发送APDU指令 </br> 
	  
*  源语言：Java </br>
    		  
*  @param [in]
*           pSend      控制 APDU </br>
*  @param [out]
*           RecvBuf    数据存储位置 输出参数返回数据</br>
*
*  @return > 0 表示成功，返回接收数据长度    </br>
*  <  0 表示失败    </br>
*
***/
     @Override
     public int RTN_PSAMCard_SendCmd(byte[] pSend, int SendLen, byte[] RecvBuf, int RecvLen)  {
    		    	 
    	 // Only the first SendLen bytes of pSend are sent. RecvLen is not used; the length of
    	 // RecvBuf bounds the reply.
    	 return mReader.PSAMSendCMD(mPsamCardId, Arrays.copyOf(pSend, SendLen), RecvBuf);
     }
  
  
     
/** \ingroup interfaces
*
*  功能：取消最近复位的PSAM卡的激活状态。 </br> 
*  源语言：Java </br>
*
*  @return < 0   表示失败</br>
*
***/ 
     @Override
     public int RTN_PSAMCard_PowerOff()  {
 		    	 
    	 return mReader.PSAMPowerOff(mPsamCardId);

     }

	@Override
	public int RTN_GetBatteryLevel() {
		return mReader.getBatteryLevel();
	}
     
    private BleReader mReader;
    /**
     * Card 1 is used if no ATR call has set a card yet.
     */
    private byte mPsamCardId = 1;

}
