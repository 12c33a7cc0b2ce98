package org.galvirio.ccs.utilities.conv;

/**
 * Conversions between numbers and bytes, most significant byte first (network order).
 */
public class Convert {

    private Convert() {
    }

    public static void intToBytes(int value, byte[] buff, int offset) {
        for (int j = 3; j >= 0; j--) {
            buff[offset + j] = (byte) value;
            value >>= 8;
        }
    }

    public static void shortToBytes(short value, byte[] buff, int offset) {
        buff[offset] = (byte) (value >> 8);
        buff[offset + 1] = (byte) value;
    }

    public static void floatToBytes(float value, byte[] buff, int offset) {
        intToBytes(Float.floatToIntBits(value), buff, offset);
    }

    public static int bytesToInt(byte[] buff, int offset) {
        int value = 0;
        for (int j = 0; j < 4; j++) {
            value = (value << 8) | (buff[offset + j] & 0xff);
        }
        return value;
    }

    public static short bytesToShort(byte[] buff, int offset) {
        return (short) (((buff[offset] & 0xff) << 8) | (buff[offset + 1] & 0xff));
    }
}
