// Stand-in for a serial port and the device at its far end: no serial ports or devices are
// reachable here. The line keeps its settings and loops what is written back to the reader, so a
// program reads the bytes it sent.
package org.galvirio.ccs.stubs.serial;

import java.io.IOException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class SerialLine {

    private final String name;
    private final LinkedBlockingQueue<Byte> data = new LinkedBlockingQueue<>();
    private int baud;
    private int dataChar;
    private boolean open = true;

    private SerialLine(String name, int baud, int dataChar) {
        this.name = name;
        this.baud = baud;
        this.dataChar = dataChar;
    }

    /** Opens the named port with the given baud rate and data characteristics. */
    public static SerialLine open(String name, int baud, int dataChar) throws IOException {
        if (name == null || name.isEmpty()) {
            throw new IOException("No serial port name");
        }
        return new SerialLine(name, baud, dataChar);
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
        for (int j = 0; j < len; j++) {
            data.add(buff[off + j]);
        }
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

    public void close() {
        open = false;
    }

    private void checkOpen() throws IOException {
        if (!open) {
            throw new IOException("Port " + name + " is closed");
        }
    }
}
