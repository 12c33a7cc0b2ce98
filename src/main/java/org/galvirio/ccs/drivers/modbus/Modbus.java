/*
 * Builds Modbus requests for holding-register reads and single-register writes and runs them over
 * the connection held by the Ascii base class. readRegisters and writeRegister each build a
 * request PDU (function code, then big-endian fields), map the register through protocolAddress,
 * and pass it to transact with the length of a normal reply. transact wraps the PDU in a
 * Modbus/TCP header or in an RTU slave byte and CRC, chosen by the connection type. It writes the
 * frame, reads the reply in two steps through readFully, checks it and returns the bare reply PDU.
 * transact is synchronized, so calls on one object run one at a time and transId is updated under
 * the same lock.
 */
package org.galvirio.ccs.drivers.modbus;

import org.galvirio.ccs.drivers.ascii.Ascii;
import org.galvirio.ccs.drivers.commons.DriverException;

/**
 * Modbus master: holding-register reads (function 3) and single-register writes (function 6).
 *
 * Over a serial line or an FTDI adapter the frames are RTU (slave address, function, data,
 * CRC-16); over the network they carry the Modbus/TCP header instead.
 *
 * In address mode the register numbers given are sent as they are. Otherwise they are register
 * numbers counted from 1, and the protocol address sent is one less.
 */
public class Modbus extends Ascii {

    public static final int DEFAULT_NET_PORT = 502;
    private static final int FUNC_READ_HOLDING = 3;
    private static final int FUNC_WRITE_SINGLE = 6;

    private boolean addressMode;
    /**
     * Last Modbus/TCP transaction id sent; transact bumps it before each network request and
     * compares it with the id echoed in the reply.
     */
    private int transId;

    public Modbus() {
        setDefaultBaud(9600);
    }

    /** Opens an FTDI line, on this machine (node null) or through the FTDI server on node. */
    public void open(String node, int index, String serial) throws ModbusException {
        try {
            openFtdi(node, index, serial, 9600,
                     makeDataCharacteristics(DataBits.EIGHT, StopBits.ONE, Parity.NONE, FlowCtrl.NONE));
        } catch (DriverException e) {
            throw new ModbusException(e);
        }
    }

    @Override
    public void close() throws ModbusException {
        try {
            super.close();
        } catch (DriverException e) {
            throw new ModbusException(e);
        }
    }

    @Override
    protected int defaultPort() {
        return DEFAULT_NET_PORT;
    }

    public void setAddressMode(boolean mode) {
        addressMode = mode;
    }

    /**
     * Sends function 3 with the start address in bytes 1-2 and the quantity in bytes 3-4. The
     * reply PDU is the function code, a byte count and two bytes per register, high byte first.
     * For example, count 2 expects 6 bytes with byte count 4, and values[0] = reply[2] << 8 |
     * reply[3]. count is taken as unsigned, so the short -1 means 65535.
     */
    public short[] readRegisters(short addr, short reg, short count) throws ModbusException {
        int n = count & 0xffff;
        byte[] rqst = {(byte) FUNC_READ_HOLDING, 0, 0, (byte) (n >> 8), (byte) n};
        putShort(rqst, 1, protocolAddress(reg));
        byte[] reply = transact(addr, rqst, 2 + 2 * n);
        // The slave's byte count must equal twice the quantity asked for; otherwise the values
        // below would be read from the wrong offsets.
        if ((reply[1] & 0xff) != 2 * n) {
            throw new ModbusException("Wrong reply length: " + (reply[1] & 0xff));
        }
        short[] values = new short[n];
        for (int j = 0; j < n; j++) {
            values[j] = (short) (((reply[2 + 2 * j] & 0xff) << 8) | (reply[3 + 2 * j] & 0xff));
        }
        return values;
    }

    /**
     * A function 6 reply echoes the request, so every byte after the function code (address and
     * value) must match what was sent; transact has already checked the function code.
     */
    public void writeRegister(short addr, short reg, short value) throws ModbusException {
        byte[] rqst = new byte[5];
        rqst[0] = FUNC_WRITE_SINGLE;
        putShort(rqst, 1, protocolAddress(reg));
        putShort(rqst, 3, value);
        byte[] reply = transact(addr, rqst, 5);
        for (int j = 1; j < 5; j++) {
            if (reply[j] != rqst[j]) {
                throw new ModbusException("Write not echoed by slave");
            }
        }
    }

    /**
     * In address mode the register is sent unchanged; otherwise register 40 goes out as protocol
     * address 39. The short is widened unsigned first, so numbers above 32767 are not treated as
     * negative.
     */
    private int protocolAddress(short reg) {
        return addressMode ? reg & 0xffff : (reg & 0xffff) - 1;
    }

    /**
     * Sends one request PDU (function and data) to a slave and returns the reply PDU, which has
     * replyLength bytes unless it is an exception reply.
     */
    private synchronized byte[] transact(short slave, byte[] pdu, int replyLength) throws ModbusException {
        try {
            boolean tcp = getConnType() == ConnType.NET;
            byte[] frame;
            if (tcp) {
                // The id wraps within 16 bits, so after 65535 the next request uses 0. Header
                // bytes 2-3, the protocol id, stay zero from the new array. The length field
                // counts the unit id plus the PDU.
                transId = (transId + 1) & 0xffff;
                frame = new byte[7 + pdu.length];
                putShort(frame, 0, transId);
                putShort(frame, 4, pdu.length + 1);
                frame[6] = (byte) slave;
                System.arraycopy(pdu, 0, frame, 7, pdu.length);
            } else {
                frame = new byte[3 + pdu.length];
                frame[0] = (byte) slave;
                System.arraycopy(pdu, 0, frame, 1, pdu.length);
                // The RTU CRC covers the slave byte and the PDU and is appended low byte first.
                int crc = crc16(frame, frame.length - 2);
                frame[frame.length - 2] = (byte) crc;
                frame[frame.length - 1] = (byte) (crc >> 8);
            }
            writeBytes(frame, 0, frame.length);
            int head = tcp ? 7 : 1;
            int tail = tcp ? 0 : 2;
            // The first read takes the header (7 TCP bytes or the one slave byte) plus the
            // function code and one more byte. That is enough to tell a normal reply from an
            // exception reply, whose function code has bit 0x80 set and whose body is one
            // exception code.
            byte[] reply = readFully(head + 2);
            int fc = reply[head] & 0xff;
            int rest = (fc & 0x80) != 0 ? 1 : replyLength - 1;
            // Total expected length. An RTU read of 2 registers has replyLength 6, so full is 1 +
            // 1 + 5 + 2 = 9 bytes; an RTU exception reply is 1 + 1 + 1 + 2 = 5. For a TCP
            // exception reply the second read asks for 0 bytes and returns at once.
            byte[] full = new byte[head + 1 + rest + tail];
            System.arraycopy(reply, 0, full, 0, reply.length);
            byte[] more = readFully(full.length - reply.length);
            System.arraycopy(more, 0, full, reply.length, more.length);
            if (tcp) {
                if ((((full[0] & 0xff) << 8) | (full[1] & 0xff)) != transId) {
                    throw new ModbusException("Wrong transaction id in reply");
                }
            } else {
                int crc = crc16(full, full.length - 2);
                if ((full[full.length - 2] & 0xff) != (crc & 0xff) || (full[full.length - 1] & 0xff) != (crc >> 8)) {
                    throw new ModbusException("Reply CRC is incorrect");
                }
            }
            // The slave byte sits just before the function code in both framings: the unit id at
            // index 6 for TCP, the address at index 0 for RTU.
            if (full[head - 1] != (byte) slave) {
                throw new ModbusException("Reply from wrong slave: " + (full[head - 1] & 0xff));
            }
            if ((fc & 0x7f) != pdu[0]) {
                throw new ModbusException("Wrong function code in reply: " + fc);
            }
            // This check comes after the function check because an exception reply carries the
            // request's function code with 0x80 added.
            if ((fc & 0x80) != 0) {
                throw new ModbusException("Modbus exception " + (full[head + 1] & 0xff));
            }
            // Strips the framing: the result starts at the function code and leaves out the TCP
            // header, or the slave byte and CRC.
            byte[] result = new byte[replyLength];
            System.arraycopy(full, head, result, 0, replyLength);
            return result;
        } catch (ModbusException e) {
            throw e;
        } catch (DriverException e) {
            throw new ModbusException(e);
        }
    }

    /**
     * Reads exactly count bytes within one overall deadline taken from the base class timeout, not
     * a fresh timeout per chunk. It throws once the deadline has passed or a read returns no
     * bytes. For count 0 it returns an empty array without reading.
     */
    private byte[] readFully(int count) throws DriverException {
        byte[] buff = new byte[count];
        long end = System.currentTimeMillis() + getTimeoutMillis();
        int n = 0;
        while (n < count) {
            int wait = (int) (end - System.currentTimeMillis());
            int nr = wait > 0 ? readBytes(buff, n, count - n, wait) : 0;
            if (nr == 0) {
                throw new ModbusException("Reply timed out");
            }
            n += nr;
        }
        return buff;
    }

    /**
     * Writes big-endian: 0x1234 becomes 0x12 then 0x34, and bits above 16 are dropped.
     */
    private static void putShort(byte[] buff, int off, int value) {
        buff[off] = (byte) (value >> 8);
        buff[off + 1] = (byte) value;
    }

    /** The Modbus RTU CRC (polynomial 0xA001, initial 0xFFFF) of the first len bytes. */
    static int crc16(byte[] buff, int len) {
        int crc = 0xffff;
        for (int j = 0; j < len; j++) {
            crc ^= buff[j] & 0xff;
            for (int k = 0; k < 8; k++) {
                crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0xa001 : crc >>> 1;
            }
        }
        return crc;
    }
}
