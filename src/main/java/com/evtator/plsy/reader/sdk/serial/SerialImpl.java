/*
 * Acts as the serial-port reader that keeps the port name and baud rate and forwards open, close,
 * PSAM and SAM power calls to one SerialReader. The constructor hands that reader's frame to the
 * base class. The card type passed to the PSAM ATR call is stored and reused by later PSAM command
 * and power-off calls. So ATR should run first; otherwise those calls send the initial 0x01.
 */
package com.evtator.plsy.reader.sdk.serial;

import com.evtator.plsy.reader.sdk.common.CommonImpl;

import java.util.Arrays;

public class SerialImpl extends CommonImpl {

    private static final String TAG = "SerialImpl";
    private SerialReader mReader;
    private String DEF_SERIAL_PORT_NAME_iDR420 = "/dev/ttyS4";
    private String DEF_SERIAL_PORT_NAME_iDR500_1 = "/dev/ttyMT1";
    private String DEF_SERIAL_PORT_NAME_CI_SERIAL = "/dev/ttyS4";
    private String DEF_SERIAL_PORT_NAME_iDR420_1 = "/dev/ttyMT1";

    private int DEF_SERIAL_BAUDRATE = 115200;
    /**
     * Card type sent with every PSAM command and power-off; replaced by each RTN_PSAMCard_ATRS
     * call and 0x01 until then.
     */
    private byte mPsamCardId = 0x01 ;

    /**
     * With the 115200 default, lets the no-argument open work without any parameters being set.
     */
    private String mPortname = DEF_SERIAL_PORT_NAME_iDR420_1;
    private int mBaudrate = DEF_SERIAL_BAUDRATE;

    private static final int SAM_POWER_OFF = 0;
    private static final int SAM_POWER_ON = 1;

    /**
     * The reader is built first so that its serial frame exists when setFrame registers it with
     * the base class.
     */
    public SerialImpl() {
        mReader = new SerialReader();
        setFrame(mReader.getFrame());
    }

    /**
     * An empty name keeps the current port, while the baud rate is always replaced; a null name
     * throws NullPointerException from isEmpty.
     */
    public void SDT_SetPortParam(String portname, int baudrate) {
        if (!portname.isEmpty()) {
            mPortname = portname;
        }

        mBaudrate = baudrate;
    }

    public void setPortName(String portName) {
        mPortname = portName;
    }

    @Override
    public int getBaudrate() {
        return mBaudrate;
    }

    @Override
    public void setBaudrate(int baudrate) {
        mBaudrate = baudrate;
    }

    public String getPortName() {
        return mPortname;
    }

    /**
     * Both values are stored before opening, so they stay in effect for later no-argument opens
     * even if this open fails.
     */
    public int SDT_OpenPort(String portName, int baudRate){
        setPortName(portName);
        setBaudrate(baudRate);
        return mReader.openDevice(getPortName(), getBaudrate());
    }


    public int SDT_OpenPort() {
        return mReader.openDevice(getPortName(), getBaudrate());
    }

    public int SDT_ClosePort() {
        return mReader.closeDevice();
    }

    /**
     * card_type is stored before the ATR exchange, so it is kept even when the read fails.
     */
    public int RTN_PSAMCard_ATRS(byte card_type, byte voltage_type, byte baudrate, byte[] cardParam) {
        mPsamCardId = card_type;
        return mReader.PSAMReadATR(card_type, voltage_type, baudrate, cardParam);
    }

    /**
     * Arrays.copyOf pads with zero bytes when slen exceeds send.length, and throws when slen is
     * negative.
     */
    public int RTN_PSAMCard_SendCmd(byte[] send, int slen, byte[] recv, int rlen) {
        // The first slen bytes of send are sent; rlen is ignored and the length of recv is used.
        return mReader.PSAMSendCMD(mPsamCardId, Arrays.copyOf(send, slen), recv);
    }

    public int RTN_PSAMCard_PowerOff() {
        return mReader.PSAMPowerOff(mPsamCardId);
    }

    /**
     * SerialReader accepts only 0 (power off) or 1 (power on) and returns a parameter error for
     * any other value without sending.
     */
    public int RTN_SetSAMPower(int winkled_time) {
        return mReader.setSAMPower(winkled_time);
    }

}
