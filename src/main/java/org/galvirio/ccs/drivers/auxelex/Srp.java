/*
 * Gives register-level access to a board either over UDP or through an in-memory simulation,
 * chosen once in open. A subclass must call setValidBoardTypes before open; until then the list is
 * empty and open rejects every board. On the network path, open reads the board-type register to
 * learn which board answered, and closes again if that type is not allowed. After that, each read
 * and write goes either to the simulated map or to transact. A null boardType means the connection
 * is closed, and every public access checks this first.
 */
package org.galvirio.ccs.drivers.auxelex;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.galvirio.ccs.drivers.commons.DriverException;

/**
 * Register access to a board that answers the simple register protocol over UDP, or to a
 * simulation of it.
 *
 * Each request is a datagram of big-endian ints: sequence number, operation (1 read, 2 write),
 * first register and register count, then the values of a write. The reply repeats the sequence
 * number, then a status (0 for success) and the values of a read.
 *
 * Opening the host {@link #SIMULATED_HOST} selects the simulation: registers are a map that
 * subclasses fill in simInitialize and that simWriteRegs updates.
 */
public abstract class Srp {

    public enum BoardType {
        UNKNOWN, BFR, SIMULATED
    }

    public static final String SIMULATED_HOST = "simulated";
    public static final int SRP_PORT = 7000;
    public static final int REG_BOARD_TYPE = 0;
    private static final int OP_READ = 1;
    private static final int OP_WRITE = 2;
    /**
     * Milliseconds each receive may wait; every later receive in the loop starts a fresh wait.
     */
    private static final int TIMEOUT = 1000;

    /**
     * Empty by default, so open rejects every board type until a subclass supplies the list.
     */
    private List<BoardType> validTypes = new ArrayList<>();
    private final Map<Integer, Integer> simRegs = new HashMap<>();
    /**
     * Null while closed; checkOpen and open both rely on this.
     */
    private BoardType boardType;
    private DatagramSocket sock;
    private InetAddress addr;
    private int seqNum;

    protected void setValidBoardTypes(List<BoardType> types) {
        validTypes = types;
    }

    public void open(String host) throws DriverException {
        // A second open without a close is refused, so the socket is never replaced while in use.
        if (boardType != null) {
            throw new DriverException("Connection is already open");
        }
        if (SIMULATED_HOST.equals(host)) {
            // Cleared so that values written in an earlier simulated session do not survive a
            // reopen.
            simRegs.clear();
            boardType = BoardType.SIMULATED;
            simInitialize();
        } else {
            try {
                addr = InetAddress.getByName(host);
                sock = new DatagramSocket();
                sock.setSoTimeout(TIMEOUT);
            } catch (IOException e) {
                throw new DriverException("Error opening connection to " + host + ": " + e);
            }
            // Set before readReg, because readRegs fails while boardType is null; UNKNOWN also
            // sends the read to the network rather than the map.
            boardType = BoardType.UNKNOWN;
            int type;
            try {
                type = readReg(REG_BOARD_TYPE);
            } catch (DriverException e) {
                // close works here only because boardType is already UNKNOWN; it releases the
                // socket before the error is passed on.
                close();
                throw e;
            }
            // Maps a register value to the enum by ordinal: 1 gives BFR and 2 gives SIMULATED,
            // while 7 or -1 gives UNKNOWN.
            boardType = type >= 0 && type < BoardType.values().length ? BoardType.values()[type] : BoardType.UNKNOWN;
        }
        if (!validTypes.contains(boardType)) {
            // Kept because close sets boardType to null before the message is built.
            BoardType type = boardType;
            close();
            throw new DriverException("Invalid board type: " + type);
        }
    }

    public void close() throws DriverException {
        checkOpen();
        // The socket is null in simulation, so close only clears the state.
        if (sock != null) {
            sock.close();
            sock = null;
        }
        boardType = null;
    }

    public int readReg(int reg) throws DriverException {
        return readRegs(reg, 1)[0];
    }

    public int[] readRegs(int reg, int count) throws DriverException {
        checkOpen();
        if (boardType == BoardType.SIMULATED) {
            int[] values = new int[count];
            for (int j = 0; j < count; j++) {
                // Unset registers read as 0; reg 5 with count 3 reads keys 5, 6 and 7.
                values[j] = simRegs.getOrDefault(reg + j, 0);
            }
            return values;
        }
        return transact(OP_READ, reg, count, null);
    }

    public void writeReg(int reg, int value) throws DriverException {
        writeRegs(reg, new int[]{value});
    }

    public void writeRegs(int reg, int[] values) throws DriverException {
        checkOpen();
        if (boardType == BoardType.SIMULATED) {
            // Subclasses may override simWriteRegs to react to writes, not just store them.
            simWriteRegs(reg, values, values.length);
        } else {
            transact(OP_WRITE, reg, values.length, values);
        }
    }

    /** Sets up the simulated registers: the board type. */
    protected void simInitialize() {
        putSimRegMap(REG_BOARD_TYPE, BoardType.SIMULATED.ordinal());
    }

    /** A write to the simulated board: stores the values. */
    protected void simWriteRegs(int reg, int[] values, int count) {
        for (int j = 0; j < count; j++) {
            putSimRegMap(reg + j, values[j]);
        }
    }

    protected void putSimRegMap(int reg, int value) {
        simRegs.put(reg, value);
    }

    private void checkOpen() throws DriverException {
        if (boardType == null) {
            throw new DriverException("Connection is not open");
        }
    }

    /**
     * Synchronized so that the sequence counter and the single socket serve one request and its
     * reply at a time.
     */
    private synchronized int[] transact(int op, int reg, int count, int[] values) throws DriverException {
        int seq = ++seqNum;
        // Four ints of header take 16 bytes; a write of 3 values adds 12, for 28 bytes.
        ByteBuffer rqst = ByteBuffer.allocate(16 + (values == null ? 0 : 4 * count));
        rqst.putInt(seq).putInt(op).putInt(reg).putInt(count);
        if (values != null) {
            for (int value : values) {
                rqst.putInt(value);
            }
        }
        // Sized for the sequence number and status, plus the values of a read; a read of 3 expects
        // 20 bytes.
        byte[] buff = new byte[8 + 4 * (op == OP_READ ? count : 0)];
        DatagramPacket reply = new DatagramPacket(buff, buff.length);
        try {
            sock.send(new DatagramPacket(rqst.array(), rqst.position(), addr, SRP_PORT));
            do {
                sock.receive(reply);
            } while (ByteBuffer.wrap(buff).getInt() != seq);
        } catch (SocketTimeoutException e) {
            throw new DriverException("Board did not reply");
        } catch (IOException e) {
            throw new DriverException("Network error: " + e);
        }
        // Limited to the bytes actually received, so that the length check below can see a short
        // reply.
        ByteBuffer rep = ByteBuffer.wrap(buff, 0, reply.getLength());
        rep.getInt();
        int status = rep.getInt();
        if (status != 0) {
            throw new DriverException("Board error status " + status);
        }
        // Checked after the status, so an error reply without data still reports its status; a
        // read of 3 needs 12 bytes after the header.
        if (rep.remaining() < buff.length - 8) {
            throw new DriverException("Short reply from board");
        }
        // A write returns an empty array.
        int[] result = new int[op == OP_READ ? count : 0];
        for (int j = 0; j < result.length; j++) {
            result[j] = rep.getInt();
        }
        return result;
    }
}
