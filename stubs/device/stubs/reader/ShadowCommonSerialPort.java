/*
 * Stand-in for the native serial port library (serialport-jni) behind CommonSerialPort: a
 * Robolectric shadow of its native methods that carries bytes between the port and the attached
 * simulated reader. What the SDK writes goes to the reader; its replies wait in the port until the
 * SDK reads them, as a tty's input buffer holds them.
 */
package stubs.reader;

import com.evtator.idr.comm.serial.CommonSerialPort;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.FileDescriptor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@Implements(CommonSerialPort.class)
public class ShadowCommonSerialPort {
    private static final int DEFAULT_READ_TIMEOUT = 1000;
    private static int sNextFileID = 3;

    private final LinkedBlockingQueue<Byte> mPending = new LinkedBlockingQueue<>();
    private SimulatedReader mReader;
    private int mReadTimeout = DEFAULT_READ_TIMEOUT;

    /** The port's file id, or -1 when no reader is attached to the port. */
    @Implementation
    protected int open(String port, int baudrate) {
        mReader = SimulatedReader.current();
        return mReader == null ? -1 : sNextFileID++;
    }

    @Implementation
    protected void close(int fileID) {
        mReader = null;
        mPending.clear();
    }

    @Implementation
    protected void clear(int fileID) {
        mPending.clear();
    }

    /** Up to size bytes, waiting up to the read timeout for the first; 0 when none came. */
    @Implementation
    protected int read(int fileID, byte[] buffer, int size) {
        try {
            Byte first = mPending.poll(mReadTimeout, TimeUnit.MILLISECONDS);
            if (first == null) {
                return 0;
            }
            buffer[0] = first;
        } catch (InterruptedException e) {
            return -1;
        }
        int len = 1;
        Byte b;
        while (len < size && (b = mPending.poll()) != null) {
            buffer[len++] = b;
        }
        return len;
    }

    @Implementation
    protected int write(int fileID, byte[] buffer, int size) {
        if (mReader == null) {
            return -1;
        }
        for (byte b : mReader.receive(buffer, size)) {
            mPending.add(b);
        }
        return size;
    }

    @Implementation
    protected FileDescriptor getFileDescriptor(int fileID) {
        return new FileDescriptor();
    }

    @Implementation
    protected void SetReadTimeout(int timeout) {
        mReadTimeout = timeout;
    }
}
