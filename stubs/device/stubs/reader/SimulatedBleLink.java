/*
 * Stand-in wiring between the SDK's BLE transport and the simulated reader (a device): on each new
 * GATT connection to the device it offers the reader's service (0000ffe0) with its characteristic
 * (0000ffe1, write and notify), feeds every characteristic write to the reader and sends the
 * reader's replies back as 20-byte notifications of the same characteristic.
 */
package stubs.reader;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.Arrays;
import java.util.UUID;

public class SimulatedBleLink implements ShadowBluetoothDevice.BluetoothGattConnectionInterceptor {
    private static final UUID SERVICE_UUID = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    private static final UUID CHARACTERISTIC_UUID = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
    private static final int PIECE_SIZE = 20;

    private final SimulatedReader mReader;

    private SimulatedBleLink(SimulatedReader reader) {
        mReader = reader;
    }

    /** Makes the simulated reader answer on the device's GATT connections. */
    public static void start(BluetoothDevice device, SimulatedReader reader) {
        Shadow.<ShadowBluetoothDevice>extract(device).setGattConnectionInterceptor(new SimulatedBleLink(reader));
    }

    @Override
    public void onNewGattConnection(BluetoothGatt gatt) {
        ShadowBluetoothGatt shadow = Shadow.extract(gatt);
        BluetoothGattService service = new BluetoothGattService(SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(CHARACTERISTIC_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        service.addCharacteristic(characteristic);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(characteristic);
        BluetoothGattCallback host = shadow.getGattCallback();
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                host.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                host.onServicesDiscovered(g, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                byte[] written = c.getValue();
                host.onCharacteristicWrite(g, c, status);
                byte[] reply = mReader.receive(written, written.length);
                for (int off = 0; off < reply.length; off += PIECE_SIZE) {
                    c.setValue(Arrays.copyOfRange(reply, off, Math.min(reply.length, off + PIECE_SIZE)));
                    host.onCharacteristicChanged(g, c);
                }
            }
        });
        shadow.notifyConnection(gatt.getDevice().getAddress());
    }
}
