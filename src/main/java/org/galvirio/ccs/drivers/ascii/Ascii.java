/*
 * Runs line-based I/O over one open Link at a time. open picks the kind of link from the
 * connection type and first refuses any type listed in options. write appends the terminator to
 * each command. read gathers incoming bytes in the pending buffer until the terminator appears,
 * returns the text before it and keeps any surplus for the next call. Serial settings travel as
 * one packed int, built by makeDataCharacteristics and decoded by the static helpers.
 */
package org.galvirio.ccs.drivers.ascii;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.EnumSet;
import java.util.Set;

import org.galvirio.ccs.drivers.commons.DriverConstants;
import org.galvirio.ccs.drivers.commons.DriverException;
import org.galvirio.ccs.drivers.commons.DriverTimeoutException;
import org.galvirio.ccs.drivers.ftdi.Ftdi;
import org.galvirio.ccs.stubs.serial.SerialLine;

/**
 * Line-oriented I/O with a device over a network socket, an FTDI USB-serial adapter or a serial
 * port.
 *
 * The ident names the device: "host" or "host:port" for the network, "serial" or
 * "node:serial" for FTDI (node being the host running the FTDI server), and the port name for a
 * serial line. For the network, a non-zero baud argument is the port number.
 */
public class Ascii implements DriverConstants {

    /** Connection types that a driver refuses. */
    public enum Option {
        /**
         * Each type listed here makes open throw before any connection is tried.
         */
        NO_NET, NO_FTDI, NO_SERIAL
    }

    public enum DataBits {
        /**
         * The numeric value, not the ordinal, is what gets packed into the data characteristics.
         */
        SEVEN(7), EIGHT(8);
        final int value;
        DataBits(int value) { this.value = value; }
    }

    public enum StopBits {
        ONE(1), TWO(2);
        final int value;
        StopBits(int value) { this.value = value; }
    }

    public enum Parity {
        /**
         * The ordinal is packed and is also passed to the FTDI device as its parity number, so the
         * order of these constants matters.
         */
        NONE, ODD, EVEN, MARK, SPACE
    }

    public enum FlowCtrl {
        /**
         * The ordinal is packed; the FTDI link maps RTS, DTR and XON to the matching FTDI flow
         * modes and anything else to none.
         */
        NONE, RTS, DTR, XON
    }

    /** The characters that end a line, sent after each write and looked for by each read. */
    public enum Terminator {
        CR("\r"), LF("\n"), CRLF("\r\n");
        final String text;
        Terminator(String text) { this.text = text; }
    }

    public static final int DEFAULT_BAUD = 9600;
    public static final double DEFAULT_TIMEOUT = 1.0;

    private final Set<Option> options = EnumSet.noneOf(Option.class);
    private int defaultBaud = DEFAULT_BAUD;
    private Terminator terminator = Terminator.CRLF;
    /**
     * Kept in milliseconds; the default is 1000.
     */
    private int timeout = (int) (1000 * DEFAULT_TIMEOUT);
    private Link link;
    private ConnType connType;
    /**
     * Holds bytes received after the last terminator returned, for the next read. It is cleared on
     * each open and before each command that expects a reply.
     */
    private final StringBuilder pending = new StringBuilder();

    /** One open connection. */
    interface Link {
        void write(byte[] buff, int off, int len) throws IOException, DriverException;
        /** Returns the number of bytes read, 0 on timeout. */
        int read(byte[] buff, int off, int len, int timeout) throws IOException, DriverException;
        void close() throws IOException, DriverException;
    }

    public void setOptions(Option... opts) {
        for (Option opt : opts) {
            options.add(opt);
        }
    }

    public void setDefaultBaud(int baud) {
        defaultBaud = baud;
    }

    /**
     * Encodes line settings into the int taken by open: data bits in the low byte, then stop
     * bits, parity and flow control, one byte each.
     */
    public static int makeDataCharacteristics(DataBits data, StopBits stop, Parity parity, FlowCtrl flow) {
        // Example: EIGHT, ONE, NONE, NONE packs to 8 | 0x100 = 0x108. EIGHT, TWO, EVEN, XON packs
        // to 8 | 0x200 | 0x20000 | 0x3000000 = 0x3020208.
        return data.value | (stop.value << 8) | (parity.ordinal() << 16) | (flow.ordinal() << 24);
    }

    public static int dataBits(int dchar) {
        int bits = dchar & 0xff;
        // A zero field, as from the dchar of 0 that the shorter open overloads pass, means 8 data
        // bits.
        return bits == 0 ? 8 : bits;
    }

    public static int stopBits(int dchar) {
        int bits = (dchar >> 8) & 0xff;
        // A zero field likewise means one stop bit.
        return bits == 0 ? 1 : bits;
    }

    public static Parity parity(int dchar) {
        // A zero field decodes to NONE; a value past the last constant throws
        // ArrayIndexOutOfBoundsException.
        return Parity.values()[(dchar >> 16) & 0xff];
    }

    public static FlowCtrl flowControl(int dchar) {
        return FlowCtrl.values()[(dchar >> 24) & 0xff];
    }

    public void open(ConnType type, String ident) throws DriverException {
        open(type, ident, 0, 0);
    }

    public void open(ConnType type, String ident, int baud) throws DriverException {
        open(type, ident, baud, 0);
    }

    public void open(ConnType type, String ident, int baud, int dchar) throws DriverException {
        // Only one link per object is allowed; close the current one before opening another.
        if (link != null) {
            throw new DriverException("Connection is already open");
        }
        if (type == ConnType.NET && options.contains(Option.NO_NET)
              || type == ConnType.FTDI && options.contains(Option.NO_FTDI)
              || type == ConnType.SERIAL && options.contains(Option.NO_SERIAL)) {
            throw new DriverException("Connection type " + type + " is not supported by this device");
        }
        // A baud of 0 picks the default baud for FTDI and serial. For the network, the baud
        // argument is used as the port instead.
        int rate = baud != 0 ? baud : defaultBaud;
        try {
            switch (type) {
            case NET:
                link = openNet(ident, baud != 0 ? baud : defaultPort());
                break;
            case FTDI:
                // Splits "node:serial" at the last colon. With no colon, the whole ident is the
                // serial and node is null, so the device is opened directly with index 0.
                int colon = ident.lastIndexOf(':');
                link = openFtdiLink(colon < 0 ? null : ident.substring(0, colon), 0,
                                colon < 0 ? ident : ident.substring(colon + 1), rate, dchar);
                break;
            default:
                // Every type other than NET and FTDI, SERIAL included, ends up here.
                link = openSerialLink(ident, rate, dchar);
            }
        } catch (IOException e) {
            throw new DriverException("Error opening " + type + " connection to " + ident + ": " + e, e);
        }
        // These are set only after a link has opened, so a failed open leaves link null and the
        // old state unchanged.
        connType = type;
        pending.setLength(0);
    }

    /** Opens a serial connection with 8 data bits, 1 stop bit, no parity and no flow control. */
    public void openSerial(String ident, int baud) throws DriverException {
        open(ConnType.SERIAL, ident, baud,
             makeDataCharacteristics(DataBits.EIGHT, StopBits.ONE, Parity.NONE, FlowCtrl.NONE));
    }

    /** Opens an FTDI device directly (node null) or through the FTDI server on node. */
    protected void openFtdi(String node, int index, String serial, int baud, int dchar) throws DriverException {
        // Works like the FTDI branch of open but takes an explicit device index and skips the
        // options check.
        if (link != null) {
            throw new DriverException("Connection is already open");
        }
        link = openFtdiLink(node, index, serial, baud, dchar);
        connType = ConnType.FTDI;
        pending.setLength(0);
    }

    /** The network port used when none is given. */
    protected int defaultPort() {
        // Subclasses can override this to give their device's port.
        return 0;
    }

    public ConnType getConnType() {
        return connType;
    }

    public void setTerminator(Terminator term) {
        terminator = term;
    }

    /** Sets the read timeout in seconds; 0 waits forever. */
    public void setTimeout(double secs) {
        // Milliseconds are truncated, so a positive value under 0.001 becomes 0 and waits forever.
        timeout = (int) (1000 * secs);
    }

    public void close() throws DriverException {
        // getLink throws when nothing is open. link is cleared before closing, so the object can
        // be reopened even if the close fails.
        Link lnk = getLink();
        link = null;
        try {
            lnk.close();
        } catch (IOException e) {
            throw new DriverException(e);
        }
    }

    public void closeSilent() {
        try {
            // Does nothing when already closed and ignores close errors, which makes it usable in
            // cleanup paths.
            if (link != null) {
                close();
            }
        } catch (DriverException e) {
        }
    }

    /** Writes a command followed by the terminator. */
    public void write(String command) throws DriverException {
        // ISO-8859-1 sends each character 0 to 255 as one byte; other characters become '?'.
        byte[] buff = (command + terminator.text).getBytes(StandardCharsets.ISO_8859_1);
        writeBytes(buff, 0, buff.length);
    }

    /** Reads a line, without its terminator. */
    public String read() throws DriverException {
        // The deadline covers the whole line, not each chunk, so a reply that trickles in still
        // times out after timeout ms.
        long end = System.currentTimeMillis() + timeout;
        byte[] buff = new byte[256];
        while (true) {
            // Checks the buffer first, so a line already received in an earlier chunk is returned
            // without touching the link.
            int ix = pending.indexOf(terminator.text);
            if (ix >= 0) {
                String line = pending.substring(0, ix);
                pending.delete(0, ix + terminator.text.length());
                return line;
            }
            // With timeout 0 the wait passed down is 0, meaning forever; otherwise it is the time
            // left. Example: timeout 1000 with 300 ms spent leaves a wait of 700.
            int wait = timeout == 0 ? 0 : (int) (end - System.currentTimeMillis());
            // Once the deadline has passed, no read is made and n stays 0, which reports the
            // timeout.
            int n = timeout != 0 && wait <= 0 ? 0 : readBytes(buff, 0, buff.length, Math.max(wait, 0));
            if (n == 0) {
                throw new DriverTimeoutException("Read timed out");
            }
            // Bytes map one to one onto characters, so a terminator split across two chunks is
            // still found after appending.
            pending.append(new String(buff, 0, n, StandardCharsets.ISO_8859_1));
        }
    }

    /** Writes a command and reads the reply line. */
    public String read(String command) throws DriverException {
        // Drops stale bytes so the line returned is the reply to this command.
        pending.setLength(0);
        write(command);
        return read();
    }

    protected void writeBytes(byte[] buff, int off, int len) throws DriverException {
        try {
            getLink().write(buff, off, len);
        } catch (IOException e) {
            throw new DriverException(e);
        }
    }

    /** Reads up to len bytes, waiting up to timeout ms (0 = forever); returns 0 on timeout. */
    protected int readBytes(byte[] buff, int off, int len, int wait) throws DriverException {
        try {
            return getLink().read(buff, off, len, wait);
        } catch (IOException e) {
            throw new DriverException(e);
        }
    }

    /** The read timeout in milliseconds. */
    protected int getTimeoutMillis() {
        return timeout;
    }

    /**
     * Copies link to a local so the null check and the returned value agree.
     */
    private Link getLink() throws DriverException {
        Link lnk = link;
        if (lnk == null) {
            throw new DriverException("Connection is not open");
        }
        return lnk;
    }

    private static Link openNet(String ident, int port) throws IOException {
        String host = ident;
        // A port after the last colon overrides the port argument, for example "host:5025" always
        // uses 5025.
        int colon = ident.lastIndexOf(':');
        if (colon >= 0) {
            host = ident.substring(0, colon);
            port = Integer.parseInt(ident.substring(colon + 1));
        }
        Socket sock = new Socket();
        // Gives up on the connection attempt after 5000 ms.
        sock.connect(new InetSocketAddress(host, port), 5000);
        // Disables Nagle's algorithm so short commands are sent at once.
        sock.setTcpNoDelay(true);
        InputStream in = sock.getInputStream();
        OutputStream out = sock.getOutputStream();
        return new Link() {
            @Override public void write(byte[] buff, int off, int len) throws IOException {
                out.write(buff, off, len);
                out.flush();
            }
            @Override public int read(byte[] buff, int off, int len, int wait) throws IOException {
                // The socket timeout is set on every call; 0 blocks forever, as the Link contract
                // expects.
                sock.setSoTimeout(wait);
                try {
                    int n = in.read(buff, off, len);
                    // End of stream becomes an error instead of 0, because read treats 0 as a
                    // timeout.
                    if (n < 0) {
                        throw new IOException("Connection closed by device");
                    }
                    return n;
                } catch (SocketTimeoutException e) {
                    return 0;
                }
            }
            @Override public void close() throws IOException {
                sock.close();
            }
        };
    }

    private static Link openSerialLink(String ident, int baud, int dchar) throws IOException {
        SerialLine line = SerialLine.open(ident, baud, dchar);
        return new Link() {
            @Override public void write(byte[] buff, int off, int len) throws IOException {
                line.write(buff, off, len);
            }
            @Override public int read(byte[] buff, int off, int len, int wait) throws IOException {
                return line.read(buff, off, len, wait);
            }
            @Override public void close() {
                line.close();
            }
        };
    }

    private static Link openFtdiLink(String node, int index, String serial, int baud, int dchar) throws DriverException {
        Ftdi ftdi = new Ftdi();
        ftdi.open(node, index, serial);
        try {
            ftdi.setBaudrate(baud);
            // Two stop bits map to the FTDI two-bit constant; any other count is sent as one.
            int stop = stopBits(dchar) == 2 ? Ftdi.STOPBITS_2 : Ftdi.STOPBITS_1;
            ftdi.setDataCharacteristics(dataBits(dchar), stop, parity(dchar).ordinal());
            FlowCtrl flow = flowControl(dchar);
            ftdi.setFlowControl(flow == FlowCtrl.RTS ? Ftdi.FLOW_CONTROL_RTS_CTS
                                : flow == FlowCtrl.DTR ? Ftdi.FLOW_CONTROL_DTR_DSR
                                : flow == FlowCtrl.XON ? Ftdi.FLOW_CONTROL_XON_XOFF : Ftdi.FLOW_CONTROL_NONE);
        } catch (DriverException e) {
            // Closes the device if configuring it fails, ignoring any close error so the original
            // exception is the one thrown.
            try {
                ftdi.close();
            } catch (DriverException ce) {
            }
            throw e;
        }
        return new Link() {
            // Remembers the last wait so setTimeouts is called only when the wait changes.
            private int lastWait = -1;
            @Override public void write(byte[] buff, int off, int len) throws DriverException {
                ftdi.write(buff, off, len);
            }
            @Override public int read(byte[] buff, int off, int len, int wait) throws DriverException {
                if (wait != lastWait) {
                    ftdi.setTimeouts(wait, 0);
                    lastWait = wait;
                }
                int avail = ftdi.getQueueStatus();
                // Reads what is queued, capped at len; with nothing queued it asks for a single
                // byte.
                return ftdi.read(buff, off, avail > 0 ? Math.min(avail, len) : 1);
            }
            @Override public void close() throws DriverException {
                ftdi.close();
            }
        };
    }
}
