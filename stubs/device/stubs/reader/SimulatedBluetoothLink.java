/*
 * Stand-in wiring between the SDK's Bluetooth classic transport and the simulated reader (a
 * device): it takes the RFCOMM socket that Robolectric's Bluetooth device hands out, reads what the
 * SDK writes (the socket's output sink) and writes the reader's replies into the socket's input
 * (its input feeder). Once the SDK's socket is connected, the device hands out a fresh one for the
 * next connection, as a real device does, and the link serves it when the SDK closes the old one.
 */
package stubs.reader;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

public class SimulatedBluetoothLink implements Runnable {
    private static final String TAG = "SimulatedBluetoothLink";
    private static final int PIPE_SIZE = 1024;
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private final BluetoothDevice mDevice;
    private final SimulatedReader mReader;
    private final Thread mThread;
    private volatile boolean mRunning = true;

    private SimulatedBluetoothLink(BluetoothDevice device, SimulatedReader reader) {
        mDevice = device;
        mReader = reader;
        Shadow.<ShadowBluetoothDevice>extract(device).setName(reader.deviceName());
        mThread = new Thread(this, TAG);
        mThread.setDaemon(true);
    }

    /** Makes the simulated reader answer on the device's Bluetooth socket. */
    public static SimulatedBluetoothLink start(BluetoothDevice device, SimulatedReader reader) {
        SimulatedBluetoothLink link = new SimulatedBluetoothLink(device, reader);
        link.mThread.start();
        return link;
    }

    public void stop() throws InterruptedException {
        mRunning = false;
        mThread.join();
    }

    @Override
    public void run() {
        byte[] buf = new byte[1024];
        try {
            while (mRunning) {
                BluetoothSocket socket = mDevice.createRfcommSocketToServiceRecord(SPP_UUID);
                ShadowBluetoothSocket shadow = Shadow.extract(socket);
                serve(socket, shadow.getOutputStreamSink(), shadow.getInputStreamFeeder(), buf);
            }
        } catch (IOException | InterruptedException e) {
            Log.e(TAG, "link ended: " + e);
        }
    }

    private void serve(BluetoothSocket socket, InputStream fromHost, OutputStream toHost, byte[] buf)
            throws IOException, InterruptedException {
        boolean wasConnected = false;
        while (mRunning) {
            if (socket.isConnected()) {
                if (!wasConnected) {
                    // connected before the SDK's first request: the next connection gets a new socket
                    ReflectionHelpers.setStaticField(ShadowBluetoothDevice.class, "bluetoothSocket", null);
                }
                wasConnected = true;
            } else if (wasConnected) {
                return;
            }
            if (fromHost.available() > 0) {
                int len = fromHost.read(buf, 0, Math.min(buf.length, fromHost.available()));
                byte[] reply = mReader.receive(buf, len);
                // written as the SDK's side of the pipe has room, so the writer never waits on it
                for (int off = 0; off < reply.length; ) {
                    int room = Math.min(PIPE_SIZE - socket.getInputStream().available(), reply.length - off);
                    if (room > 0) {
                        toHost.write(reply, off, room);
                        toHost.flush();
                        off += room;
                    } else {
                        Thread.sleep(1);
                    }
                }
                continue;
            }
            Thread.sleep(2);
        }
    }
}
