/*
 * Carries one reading request to ReaderTask: the device type, the device object, and flags for
 * fingerprint and A card reading.
 */
package com.fennovik.model;

/**
 * What to read and from which device; user_obj holds the device itself (a BluetoothDevice for
 * DEV_TYPE_BT).
 */
public class DeviceParamBean {
    /**
     * The only type ReaderTask.open acts on; any other type leaves the open result at -1.
     */
    public static final int DEV_TYPE_BT = 1;

    private int device_type;
    /**
     * When set, the base message is read together with fingerprint data.
     */
    private boolean read_fp;
    /**
     * When set, every loop pass also searches for A cards.
     */
    private boolean read_ab;
    private boolean read_b_cid;
    /**
     * Must be a BluetoothDevice with DEV_TYPE_BT, otherwise open returns -1.
     */
    private Object user_obj;

    public int getDevice_type() {
        return device_type;
    }

    public void setDevice_type(int device_type) {
        this.device_type = device_type;
    }

    public boolean isRead_fp() {
        return read_fp;
    }

    public void setRead_fp(boolean read_fp) {
        this.read_fp = read_fp;
    }

    public boolean isRead_ab() {
        return read_ab;
    }

    public void setRead_ab(boolean read_ab) {
        this.read_ab = read_ab;
    }

    public void setRead_b_cid(boolean read_b_cid) {
        this.read_b_cid = read_b_cid;
    }

    public Object getUser_obj() {
        return user_obj;
    }

    public void setUser_obj(Object user_obj) {
        this.user_obj = user_obj;
    }
}
