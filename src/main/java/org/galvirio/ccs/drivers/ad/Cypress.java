package org.galvirio.ccs.drivers.ad;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.galvirio.ccs.drivers.commons.DriverException;
import org.galvirio.ccs.drivers.usb.UsbDevice;
import org.galvirio.ccs.drivers.usb.UsbLib;

/**
 * A board built on a Cypress USB microcontroller: connection, and loading of its firmware (an
 * Intel hex file) and memory through the firmware-load vendor request.
 */
public abstract class Cypress {

    /** The ids of the microcontroller before its firmware is loaded. */
    public static final int VENDOR_ID = 0x04b4;
    public static final int PRODUCT_ID = 0x8613;
    private static final int RQST_LOAD = 0xa0;
    private static final int CPU_CS_ADDR = 0xe600;
    private static final int MAX_CHUNK = 64;

    protected UsbDevice usb;
    protected boolean debug;

    /** Connects to the index'th board and initializes it. */
    public void connect(int index) throws DriverException {
        if (usb != null) {
            throw new DriverException("Already connected");
        }
        usb = UsbLib.getDevice(VENDOR_ID, PRODUCT_ID, null, index);
        try {
            initialize();
        } catch (DriverException e) {
            disconnect();
            throw e;
        }
    }

    public void disconnect() throws DriverException {
        UsbDevice dev = usb;
        usb = null;
        if (dev != null) {
            dev.close();
        }
    }

    /** Sets up the board just after connection. */
    void initialize() throws DriverException {
    }

    public void setDebug(boolean on) {
        debug = on;
    }

    /** Loads the board's standard firmware. */
    public abstract void load(boolean force) throws DriverException;

    /**
     * Loads firmware from an Intel hex file: a classpath resource when the name starts with '/',
     * else a file. Unless forced, nothing is loaded when the board memory already holds the file.
     */
    public void load(String fileName, boolean force) throws DriverException {
        List<int[]> recs = readHex(fileName);
        if (!force && isLoaded(recs)) {
            return;
        }
        writeMemory(CPU_CS_ADDR, new byte[]{1});
        for (int[] rec : recs) {
            writeMemory(rec[0], toBytes(rec));
        }
        writeMemory(CPU_CS_ADDR, new byte[]{0});
    }

    /** Reads board memory; returns the number of bytes read. */
    public int readMemory(int addr, byte[] data, int timeout) throws DriverException {
        int n = 0;
        while (n < data.length) {
            int len = Math.min(MAX_CHUNK, data.length - n);
            int nr = checkUsb().controlRead(0x40, RQST_LOAD, addr + n, 0, data, n, len, timeout);
            n += nr;
            if (nr < len) {
                break;
            }
        }
        return n;
    }

    public void writeMemory(int addr, byte[] data) throws DriverException {
        for (int n = 0; n < data.length; n += MAX_CHUNK) {
            checkUsb().controlWrite(0x40, RQST_LOAD, addr + n, 0, data, n, Math.min(MAX_CHUNK, data.length - n), 1000);
        }
    }

    private UsbDevice checkUsb() throws DriverException {
        if (usb == null) {
            throw new DriverException("Not connected");
        }
        return usb;
    }

    private boolean isLoaded(List<int[]> recs) throws DriverException {
        for (int[] rec : recs) {
            byte[] want = toBytes(rec);
            byte[] have = new byte[want.length];
            if (readMemory(rec[0], have, 1000) != have.length || !Arrays.equals(want, have)) {
                return false;
            }
        }
        return !recs.isEmpty();
    }

    private static byte[] toBytes(int[] rec) {
        byte[] data = new byte[rec.length - 1];
        for (int j = 1; j < rec.length; j++) {
            data[j - 1] = (byte) rec[j];
        }
        return data;
    }

    /** Reads the data records of an Intel hex file: each is {address, byte...}. */
    private static List<int[]> readHex(String fileName) throws DriverException {
        List<int[]> recs = new ArrayList<>();
        try (InputStream in = fileName.startsWith("/") && Cypress.class.getResource(fileName) != null
                                 ? Cypress.class.getResourceAsStream(fileName) : new FileInputStream(fileName);
             BufferedReader rdr = new BufferedReader(new InputStreamReader(in))) {
            String line;
            while ((line = rdr.readLine()) != null) {
                line = line.trim();
                if (line.isEmpty()) {
                    continue;
                }
                if (line.charAt(0) != ':' || line.length() < 11) {
                    throw new DriverException("Invalid hex record: " + line);
                }
                int[] bytes = new int[(line.length() - 1) / 2];
                int sum = 0;
                for (int j = 0; j < bytes.length; j++) {
                    bytes[j] = Integer.parseInt(line.substring(1 + 2 * j, 3 + 2 * j), 16);
                    sum += bytes[j];
                }
                if ((sum & 0xff) != 0 || bytes.length != bytes[0] + 5) {
                    throw new DriverException("Bad hex record: " + line);
                }
                if (bytes[3] == 1) {
                    break;
                }
                if (bytes[3] == 0) {
                    int[] rec = new int[bytes[0] + 1];
                    rec[0] = (bytes[1] << 8) | bytes[2];
                    System.arraycopy(bytes, 4, rec, 1, bytes[0]);
                    recs.add(rec);
                }
            }
        } catch (IOException | NumberFormatException e) {
            throw new DriverException("Error reading hex file " + fileName + ": " + e);
        }
        return recs;
    }
}
