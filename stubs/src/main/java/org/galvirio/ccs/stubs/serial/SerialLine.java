// Stand-in for a serial port and the device at its far end: no serial ports or devices are
// reachable here. The line keeps its settings. A port with a device stand-in, named for it in the
// resource serial-devices.properties (port name = class of the device) or given to register(),
// reaches that device: what is written goes to it, and what it answers is read. Any other port
// loops what is written back to the reader, so a program reads the bytes it sent.
package org.galvirio.ccs.stubs.serial;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class SerialLine {

    /** The stand-in of a device at the far end of a serial line. */
    public interface Device {

        /** Takes the bytes written to the line; the device answers through line.answer. */
        void received(SerialLine line, byte[] data);

        /** The line to the device has been opened. */
        default void opened(SerialLine line) {
        }

        /** The line to the device has been closed. */
        default void closed(SerialLine line) {
        }
    }

    private static final Map<String, Device> devices = new HashMap<>();
    private static Properties deviceClasses;

    private final String name;
    private final Device device;
    private final LinkedBlockingQueue<Byte> data = new LinkedBlockingQueue<>();
    private int baud;
    private int dataChar;
    private volatile boolean open = true;

    private SerialLine(String name, int baud, int dataChar, Device device) {
        this.name = name;
        this.baud = baud;
        this.dataChar = dataChar;
        this.device = device;
    }

    /** Opens the named port with the given baud rate and data characteristics. */
    public static SerialLine open(String name, int baud, int dataChar) throws IOException {
        if (name == null || name.isEmpty()) {
            throw new IOException("No serial port name");
        }
        Device device = deviceFor(name);
        SerialLine line = new SerialLine(name, baud, dataChar, device);
        if (device != null) {
            device.opened(line);
        }
        return line;
    }

    /** Puts a device stand-in at the far end of the named port. */
    public static synchronized void register(String port, Device device) {
        devices.put(port, device);
    }

    /** The device of the port: the one registered, else one made from the resource's class. */
    private static synchronized Device deviceFor(String port) throws IOException {
        Device device = devices.get(port);
        if (device == null) {
            if (deviceClasses == null) {
                deviceClasses = new Properties();
                try (InputStream in = SerialLine.class.getResourceAsStream("/serial-devices.properties")) {
                    if (in != null) {
                        deviceClasses.load(in);
                    }
                }
            }
            String cls = deviceClasses.getProperty(port);
            if (cls != null) {
                try {
                    device = (Device) Class.forName(cls.trim()).getDeclaredConstructor().newInstance();
                } catch (ReflectiveOperationException e) {
                    throw new IOException("Cannot make the device of port " + port + ": " + e, e);
                }
                devices.put(port, device);
            }
        }
        return device;
    }

    public String getName() {
        return name;
    }

    public int getBaud() {
        return baud;
    }

    public int getDataCharacteristics() {
        return dataChar;
    }

    public void write(byte[] buff, int off, int len) throws IOException {
        checkOpen();
        if (device != null) {
            byte[] bytes = new byte[len];
            System.arraycopy(buff, off, bytes, 0, len);
            device.received(this, bytes);
        } else {
            answer(buff, off, len);
        }
    }

    /** Puts bytes on the line toward the reader (the device's answer). */
    public void answer(byte[] buff, int off, int len) {
        for (int j = 0; j < len; j++) {
            data.add(buff[off + j]);
        }
    }

    /** The number of bytes waiting to be read. */
    public int available() {
        return data.size();
    }

    /** Reads at least one byte, waiting up to timeout ms (0 = forever); returns 0 on timeout. */
    public int read(byte[] buff, int off, int len, int timeout) throws IOException {
        checkOpen();
        try {
            Byte b = timeout > 0 ? data.poll(timeout, TimeUnit.MILLISECONDS) : data.take();
            if (b == null) {
                return 0;
            }
            int n = 0;
            buff[off + n++] = b;
            while (n < len && (b = data.poll()) != null) {
                buff[off + n++] = b;
            }
            return n;
        } catch (InterruptedException e) {
            throw new IOException("Interrupted");
        }
    }

    public boolean isOpen() {
        return open;
    }

    public void close() {
        open = false;
        if (device != null) {
            device.closed(this);
        }
    }

    private void checkOpen() throws IOException {
        if (!open) {
            throw new IOException("Port " + name + " is closed");
        }
    }
}
