/*
 * Holds one link to an RCM board and does every register access through it; the other RCM classes
 * take a BaseSet and build on its read and write. open must come first, and each access checks the
 * link and turns IOException into RcmException. Wider operations are built from these: update is a
 * read then a write, 64-bit values span two registers, and times convert between board ticks and
 * milliseconds.
 */
package org.galvirio.ccs.drivers.rcm;

import java.io.IOException;

import org.galvirio.ccs.stubs.rcm.RcmLink;

/**
 * Basic access to an RCM board over the network: registers, register-set enables, trigger
 * times and the time base. Times are counted in 10 ns ticks on the board and shown in
 * milliseconds since the epoch.
 */
public class BaseSet {

    public static final int REG_VERSION = 0x000000;
    public static final int REG_ENABLES = 0x000001;
    public static final int REG_TIME = 0x000002;
    public static final int REG_TRIG_TIMES = 0x000010;
    public static final int NUM_REG_SETS = 5;
    /**
     * 10 ns ticks per millisecond: 1 ms is 1,000,000 ns, and 1,000,000 / 10 = 100000 ticks.
     */
    private static final long TICKS_PER_MILLI = 100000;

    private RcmLink link;

    public void open(int id) throws RcmException {
        open(id, null);
    }

    /** Connects to the board with this id, through the named network interface. */
    public void open(int id, String ifc) throws RcmException {
        // A second open without a close is refused, so an existing link is never replaced and
        // lost.
        if (link != null) {
            throw new RcmException("Connection is already open");
        }
        try {
            link = RcmLink.open(id, ifc);
        } catch (IOException e) {
            throw new RcmException("Error opening RCM " + id + ": " + e.getMessage());
        }
    }

    /**
     * The link is set back to null here, so open can be called again afterwards.
     */
    public void close() throws RcmException {
        checkOpen();
        link.close();
        link = null;
    }

    public void checkOpen() throws RcmException {
        if (link == null) {
            throw new RcmException("Connection is not open");
        }
    }

    public int getVersion() throws RcmException {
        return read(REG_VERSION);
    }

    public int read(int addr) throws RcmException {
        int[] values = new int[1];
        read(addr, values);
        return values[0];
    }

    public void read(int addr, int[] values) throws RcmException {
        checkOpen();
        try {
            link.read(addr, values);
        } catch (IOException e) {
            throw new RcmException("Read error: " + e.getMessage());
        }
    }

    public void write(int addr, int value) throws RcmException {
        write(addr, new int[]{value});
    }

    public void write(int addr, int[] values) throws RcmException {
        checkOpen();
        try {
            link.write(addr, values);
        } catch (IOException e) {
            throw new RcmException("Write error: " + e.getMessage());
        }
    }

    /** Changes the bits of mask in a register to those of value. */
    public void update(int addr, int mask, int value) throws RcmException {
        // A read-modify-write done as two separate link accesses, in which bits outside mask keep
        // their read value. For example, register 0b1010 with mask 0b0110 and value -1 writes
        // 0b1110.
        write(addr, (read(addr) & ~mask) | (value & mask));
    }

    /** Reads a register pair, low word first. */
    public long readLong(int addr) throws RcmException {
        int[] values = new int[2];
        read(addr, values);
        // The low word is masked unsigned so that its sign bit doesn't spill into the high half;
        // words 0xffffffff and 1 give 0x1ffffffff.
        return (values[0] & 0xffffffffL) | ((long) values[1] << 32);
    }

    public void writeLong(int addr, long value) throws RcmException {
        write(addr, new int[]{(int) value, (int) (value >> 32)});
    }

    public void enable(int regSet) throws RcmException {
        // Sets bit regSet of the enables register; set 2 uses mask 4. The value -1 has every bit
        // set, so the masked bit becomes 1.
        update(REG_ENABLES, 1 << checkRegSet(regSet), -1);
    }

    public void disable(int regSet) throws RcmException {
        update(REG_ENABLES, 1 << checkRegSet(regSet), 0);
    }

    public long getTriggerTimeRaw(int regSet) throws RcmException {
        // Each set's trigger time is a two-register pair, so set 3 starts at 0x10 + 6 = 0x16.
        return readLong(REG_TRIG_TIMES + 2 * checkRegSet(regSet));
    }

    public long getTriggerTime(int regSet) throws RcmException {
        // Integer division truncates, so ticks below a whole millisecond are lost.
        return getTriggerTimeRaw(regSet) / TICKS_PER_MILLI;
    }

    public long getTimeRaw() throws RcmException {
        return readLong(REG_TIME);
    }

    public void setTimeRaw(long value) throws RcmException {
        writeLong(REG_TIME, value);
    }

    public long getTime() throws RcmException {
        return getTimeRaw() / TICKS_PER_MILLI;
    }

    public void setTime(long millis) throws RcmException {
        setTimeRaw(millis * TICKS_PER_MILLI);
    }

    /** Sets the board time to the current time. */
    public void setTime() throws RcmException {
        setTime(System.currentTimeMillis());
    }

    private static int checkRegSet(int regSet) throws RcmException {
        if (regSet < 0 || regSet >= NUM_REG_SETS) {
            throw new RcmException("Invalid register set: " + regSet);
        }
        return regSet;
    }
}
