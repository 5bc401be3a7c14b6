/*
 * Wraps a native serial-port library that is loaded when the class is initialised. openPort asks
 * the native open for a handle; on a positive handle it stores the handle, gets a FileDescriptor
 * for it and builds input and output streams over that descriptor. The isOpened flag gates
 * closePort, clearPort, readPort and writePort, so callers are expected to open first, then read,
 * write or clear, then close. Reads and writes go through the native handle, not through the
 * streams. The timeout setters pass straight to native code with no open check.
 */
package com.evtator.idr.comm.serial;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class CommonSerialPort {
    static {
        // Runs once, on first use of the class; every native method below needs this library, and
        // class initialisation fails if it cannot be loaded.
        System.loadLibrary("serialport-jni");
    }

    /**
     * Holds -1 while no port is open; otherwise it holds the positive handle returned by the
     * native open.
     */
    private int mFileID = -1;
    private FileDescriptor mFileDesc;
    private FileInputStream mFileInputStream;
    private FileOutputStream mFileOutputStream;

    private boolean isOpened = false;

    //串口操作
    public int openPort(String port, int baudrate) {
        int ret = open(port, baudrate);
        // Only a positive handle counts as success, and the caller then gets 0 rather than the
        // handle: native 7 stores mFileID 7 and returns 0. Zero or a negative result is returned
        // unchanged and leaves the object closed.
        if (ret > 0) {
            mFileID = ret;
            mFileDesc = getFileDescriptor(mFileID);
            mFileInputStream = new FileInputStream(mFileDesc);
            mFileOutputStream = new FileOutputStream(mFileDesc);
            ret = 0;

            isOpened = true;
        }
        return ret;
    }

    public void closePort() {
        if(isOpened) {
            // The native handle is released first; both Java streams wrap the same descriptor and
            // are closed afterwards.
            close(mFileID);
            mFileID = -1;
            mFileDesc = null;
            // If closing the input stream throws, the output stream's close is skipped, but the
            // fields below are still cleared.
            try {
                mFileInputStream.close();
                mFileOutputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            mFileInputStream = null;
            mFileOutputStream = null;

            isOpened = false;
        }
    }

    public void clearPort() {
        if(isOpened) {
            clear(mFileID);
        }
    }

    public int readPort(byte[] buffer, int size) {
        if(isOpened == false) {
            // -2 means the port is not open, which keeps it apart from whatever the native read
            // returns.
            return -2;
        }

        return read(mFileID, buffer, size);
    }

    public int writePort(byte[] buffer, int size) {
        if(isOpened == false) {
            return -2;
        }

        return write(mFileID, buffer, size);
    }

    public void setReadTimeout(int timeout) {
        SetReadTimeout(timeout);
    }

    public void setWriteTimeout(int timeout) {
        SetWriteTimeout(timeout);
    }

    public int getFileID() {
        return mFileID;
    }

    /**
     * These setters only replace fields and leave isOpened alone, so they neither open nor close
     * anything.
     */
    public void setFileID(int fileID) {
        this.mFileID = fileID;
    }

    public FileInputStream getFileInputStream() {
        return mFileInputStream;
    }

    public void setFileInputStream(FileInputStream fileInputStream) {
        this.mFileInputStream = fileInputStream;
    }

    public FileOutputStream getFileOutputStream() {
        return mFileOutputStream;
    }

    public void setFileOutputStream(FileOutputStream fileOutputStream) {
        this.mFileOutputStream = fileOutputStream;
    }

    private native int open(String port, int baudrate);

    private native void close(int fileID);

    private native void clear(int fileID);

    private native int read(int fileID, byte[] buffer, int size);

    private native int write(int fileID, byte[] buffer, int size);

    private native FileDescriptor getFileDescriptor(int fileID);

    private native void SetReadTimeout(int timeout);
    private native void SetWriteTimeout(int timeout);
}
