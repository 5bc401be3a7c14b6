/*
 * Stand-in for the licensed photo decoder dewlt-jni behind DecodePhoto's native dewlt(): it cannot
 * be had, so this shadow turns any WLT data into a plain white 102x126 24-bit BMP (54-byte header,
 * 126 rows of 308 bytes) and answers -1 when there is no WLT data.
 */
package stubs.reader;

import com.evtator.plsy.reader.sdk.dewlt.DecodePhoto;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

@Implements(DecodePhoto.class)
public class ShadowDecodePhoto {
    private static final int WIDTH = 102, HEIGHT = 126, ROW_BYTES = 308, HEADER = 54;

    @Implementation
    protected static void __staticInitializer__() {
        // no System.loadLibrary("dewlt-jni")
    }

    @Implementation
    protected static int dewlt(byte[] wltData, byte[] photoData) {
        if (wltData == null || wltData.length == 0) {
            return -1;
        }
        int size = HEADER + ROW_BYTES * HEIGHT;
        ByteBuffer bmp = ByteBuffer.wrap(photoData, 0, size).order(ByteOrder.LITTLE_ENDIAN);
        bmp.put((byte) 'B').put((byte) 'M').putInt(size).putInt(0).putInt(HEADER);
        bmp.putInt(40).putInt(WIDTH).putInt(HEIGHT).putShort((short) 1).putShort((short) 24)
                .putInt(0).putInt(ROW_BYTES * HEIGHT).putInt(2835).putInt(2835).putInt(0).putInt(0);
        Arrays.fill(photoData, HEADER, size, (byte) 0xFF);
        return 1;
    }
}
