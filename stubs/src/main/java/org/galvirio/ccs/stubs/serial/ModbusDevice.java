// Base of the stand-ins of Modbus slaves at the far end of a serial line: it takes the requests of
// functions 3 and 4 (read holding or input registers) and 6 (write one register), in RTU frames
// (binary, CRC-16) or ASCII frames (':', hex digit pairs, LRC, CR LF), and answers them from the
// registers that the device keeps, or with the Modbus exception that the device raises. A frame
// with a wrong check is not answered, as on a real line.
package org.galvirio.ccs.stubs.serial;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

public abstract class ModbusDevice implements SerialLine.Device {

    public static final int ILLEGAL_FUNCTION = 1;
    public static final int ILLEGAL_ADDRESS = 2;
    public static final int ILLEGAL_VALUE = 3;

    /** A refused request, with its Modbus exception code. */
    protected static class Refused extends Exception {
        private static final long serialVersionUID = 1L;
        final int code;

        public Refused(int code) {
            this.code = code;
        }
    }

    private final boolean ascii;
    private final ByteArrayOutputStream pending = new ByteArrayOutputStream();

    protected ModbusDevice(boolean ascii) {
        this.ascii = ascii;
    }

    /** The value of a register: a holding register (function 3) or an input register (4). */
    protected abstract int read(int function, int address) throws Refused;

    protected abstract void write(int address, int value) throws Refused;

    @Override
    public synchronized void opened(SerialLine line) {
        pending.reset();
    }

    @Override
    public synchronized void received(SerialLine line, byte[] data) {
        pending.write(data, 0, data.length);
        byte[] buff = pending.toByteArray();
        int used = 0;
        if (ascii) {
            String text = new String(buff, StandardCharsets.ISO_8859_1);
            int end;
            while ((end = text.indexOf("\r\n", used)) >= 0) {
                byte[] rqst = fromAscii(text.substring(used, end));
                used = end + 2;
                if (rqst != null) {
                    byte[] reply = execute(rqst);
                    int lrc = 0;
                    StringBuilder frame = new StringBuilder(":");
                    for (byte b : reply) {
                        frame.append(String.format("%02X", b & 0xff));
                        lrc += b;
                    }
                    byte[] bytes = frame.append(String.format("%02X\r\n", -lrc & 0xff)).toString()
                                        .getBytes(StandardCharsets.ISO_8859_1);
                    line.answer(bytes, 0, bytes.length);
                }
            }
        } else {
            // Every request taken (functions 3, 4 and 6) is 8 bytes long; a wrong CRC loses sync,
            // so what is pending is dropped.
            while (buff.length - used >= 8) {
                int crc = crc16(buff, used, 6);
                if ((buff[used + 6] & 0xff) != (crc & 0xff) || (buff[used + 7] & 0xff) != crc >> 8) {
                    used = buff.length;
                    break;
                }
                byte[] rqst = new byte[6];
                System.arraycopy(buff, used, rqst, 0, 6);
                used += 8;
                byte[] reply = execute(rqst);
                byte[] frame = new byte[reply.length + 2];
                System.arraycopy(reply, 0, frame, 0, reply.length);
                crc = crc16(frame, 0, reply.length);
                frame[reply.length] = (byte) crc;
                frame[reply.length + 1] = (byte) (crc >> 8);
                line.answer(frame, 0, frame.length);
            }
        }
        pending.reset();
        pending.write(buff, used, buff.length - used);
    }

    /** Answers a request (slave, function, address, count or value): the reply without its check. */
    private byte[] execute(byte[] rqst) {
        int function = rqst[1] & 0xff;
        int address = (rqst[2] & 0xff) << 8 | rqst[3] & 0xff;
        int value = (rqst[4] & 0xff) << 8 | rqst[5] & 0xff;
        try {
            switch (function) {
            case 3:
            case 4:
                if (value < 1 || value > 125) {
                    throw new Refused(ILLEGAL_VALUE);
                }
                byte[] reply = new byte[3 + 2 * value];
                reply[2] = (byte) (2 * value);
                for (int j = 0; j < value; j++) {
                    int reg = read(function, address + j);
                    reply[3 + 2 * j] = (byte) (reg >> 8);
                    reply[4 + 2 * j] = (byte) reg;
                }
                reply[0] = rqst[0];
                reply[1] = rqst[1];
                return reply;
            case 6:
                write(address, value);
                return rqst.clone();
            default:
                throw new Refused(ILLEGAL_FUNCTION);
            }
        } catch (Refused e) {
            return new byte[]{rqst[0], (byte) (function | 0x80), (byte) e.code};
        }
    }

    /** The bytes of an ASCII frame, without its LRC; null if the frame is malformed or the LRC wrong. */
    private static byte[] fromAscii(String frame) {
        if (!frame.matches(":([0-9A-Fa-f]{2}){7}")) {
            return null;
        }
        byte[] bytes = new byte[6];
        int sum = 0;
        for (int j = 0; j < 7; j++) {
            int b = Integer.parseInt(frame.substring(1 + 2 * j, 3 + 2 * j), 16);
            sum += b;
            if (j < 6) {
                bytes[j] = (byte) b;
            }
        }
        return (sum & 0xff) == 0 ? bytes : null;
    }

    /** The Modbus RTU CRC (polynomial 0xA001, initial 0xFFFF) of len bytes from off. */
    private static int crc16(byte[] buff, int off, int len) {
        int crc = 0xffff;
        for (int j = off; j < off + len; j++) {
            crc ^= buff[j] & 0xff;
            for (int k = 0; k < 8; k++) {
                crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0xa001 : crc >>> 1;
            }
        }
        return crc;
    }
}
