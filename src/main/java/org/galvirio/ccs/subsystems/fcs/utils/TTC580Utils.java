package org.galvirio.ccs.subsystems.fcs.utils;

/**
 * The fields of the PDO words of the carousel's IO module (TTC580). In the first word: the
 * filter presence X+ (bits 0-11), lock X+ (12-23), filter presence X- (24-35) and lock X- (36-47)
 * sensors of the socket at standby; in the second, the module's status (58-60). Both carry the
 * socket's id in bits 61-63.
 */
public final class TTC580Utils {

    private TTC580Utils() {
    }

    private static int field12(long pdo, int firstBit) {
        return (int) ((pdo >>> firstBit) & 0xFFF);
    }

    public static int getFilterPresenceXp(long pdo1) {
        return field12(pdo1, 0);
    }

    public static int getLockXp(long pdo1) {
        return field12(pdo1, 12);
    }

    public static int getFilterPresenceXm(long pdo1) {
        return field12(pdo1, 24);
    }

    public static int getLockXm(long pdo1) {
        return field12(pdo1, 36);
    }

    public static int getIOModuleStatus(long pdo2) {
        return (int) ((pdo2 >>> 58) & 0x7);
    }

    /** The socket's id, bits 61-63 of either word. */
    public static short getSocketId(long pdo) {
        return (short) (pdo >>> 61);
    }

    /** The byte of the word at the given position (0 is the least significant), from 0 to 255. */
    public static int extractByte(long pdo, int byteNumber) {
        return (int) ((pdo >>> (8 * byteNumber)) & 0xFF);
    }

    /** The bit of the byte of the word, 0 or 1. */
    public static int getSensorValue(long pdo, int byteNumber, int bit) {
        return (extractByte(pdo, byteNumber) >> bit) & 1;
    }
}
