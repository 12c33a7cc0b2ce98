package org.galvirio.ccs.drivers.canopenjni;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Stand-in of the native CANopen library: a CAN bus whose nodes are simulated here. Each node
 * keeps an object dictionary (an entry written by SDO reads back; an entry never written reads
 * 0). The nodes and their first values come from the file named by the system property
 * {@code org.galvirio.ccs.canopen.nodes}, else from the class-path resource
 * {@code canopen-nodes.txt}: one line {@code <node> <index> <subindex> <value>} an entry
 * (numbers in decimal or {@code 0x} hexadecimal, {@code #} starts a comment); a node answers
 * when a line names it.
 * <p>
 * A node behaves as a CiA 402 drive when its control word (0x6040) is written: its status word
 * (0x6041) follows the state machine, and a new set-point (bit 4) in profile position mode
 * (0x6060 = 1) moves its actual position (0x6064) to the target (0x607A), relative when bit 6 is
 * set; in homing mode (6) the position becomes the home position (0x2081), and the drive is
 * referenced (status bit 15) from then on. The transmit PDOs of
 * a node (COB-ID 0x180, 0x280, 0x380 or 0x480 plus the node) pack the entries that its mapping
 * objects (0x1A00 to 0x1A03, sub 1..n = index &lt;&lt; 16 | subindex &lt;&lt; 8 | bits) name,
 * the first in the low bits.
 */
public class CanOpenInterface {

    /** The simulated nodes, by node ID. */
    private final Map<Integer, Map<Integer, Long>> nodes = new TreeMap<>();
    private final Set<Integer> receivedPDOs = new TreeSet<>();

    public CanOpenInterface() {
        String file = System.getProperty("org.galvirio.ccs.canopen.nodes");
        try (InputStream in = file != null ? new FileInputStream(file) : CanOpenInterface.class.getResourceAsStream("/canopen-nodes.txt")) {
            if (in != null) {
                load(in);
            }
        } catch (IOException x) {
            throw new IllegalStateException("Cannot read the CANopen nodes from " + file, x);
        }
    }

    private void load(InputStream in) throws IOException {
        BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        for (String line; (line = r.readLine()) != null;) {
            String[] w = line.replaceAll("#.*", "").trim().split("\\s+");
            if (w.length == 4) {
                entries((int) parse(w[0])).put(key((int) parse(w[1]), (int) parse(w[2])), parse(w[3]));
            }
        }
    }

    private static long parse(String s) {
        return s.toLowerCase().startsWith("0x") ? Long.parseUnsignedLong(s.substring(2), 16) : Long.parseLong(s);
    }

    private static int key(int index, int subindex) {
        return index << 8 | subindex;
    }

    /** The dictionary of a node, made when a line of the nodes file names it. */
    private synchronized Map<Integer, Long> entries(int nodeID) {
        return nodes.computeIfAbsent(nodeID, n -> new TreeMap<>());
    }

    /**
     * The dictionary of a node that answers.
     *
     * @throws SDOAbortException when no such node is on the bus
     */
    protected synchronized Map<Integer, Long> node(int nodeID) {
        Map<Integer, Long> od = nodes.get(nodeID);
        if (od == null) {
            throw new SDOAbortException("Node " + nodeID + " does not answer", SDOAbortException.TIMEOUT);
        }
        return od;
    }

    /** Makes a node answer, with an empty dictionary if it has none yet. */
    protected synchronized void addNode(int nodeID) {
        entries(nodeID);
    }

    /** Whether the bus is up. */
    public boolean isConnected() {
        return true;
    }

    /** The nodes on the bus. */
    public synchronized Set<Integer> listNodes() {
        return new TreeSet<>(nodes.keySet());
    }

    /** Reads an entry of a node's dictionary by SDO. */
    public long readSDO(int nodeID, int index, int subindex) {
        Map<Integer, Long> od = node(nodeID);
        synchronized (this) {
            return od.getOrDefault(key(index, subindex), 0L);
        }
    }

    /** Writes an entry of a node's dictionary by SDO; {@code size} is in bytes (1, 2 or 4). */
    public void writeSDO(int nodeID, int index, int subindex, int size, long value) {
        Map<Integer, Long> od = node(nodeID);
        long masked = size >= 8 ? value : value & ((1L << (8 * size)) - 1);
        synchronized (this) {
            od.put(key(index, subindex), masked);
            if (index == 0x6060 && subindex == 0) {
                od.put(key(0x6061, 0), masked);
            } else if (index == 0x6040 && subindex == 0) {
                controlWord(od, (int) masked);
            }
        }
    }

    /** The CiA 402 state machine of a drive told a control word. */
    private static void controlWord(Map<Integer, Long> od, int cw) {
        long referenced = od.getOrDefault(key(0x6041, 0), 0L) & 0x8000;
        long sw;
        if ((cw & 0x80) != 0 || (cw & 0x2) == 0) {
            sw = 0x40;
        } else if ((cw & 0x7) == 0x6) {
            sw = 0x21;
        } else if ((cw & 0xF) == 0x7) {
            sw = 0x23;
        } else if ((cw & 0xF) == 0xF) {
            sw = 0x27;
        } else {
            sw = 0x07;
        }
        if (sw == 0x27 && (cw & 0x10) != 0) {
            long mode = (byte) (long) od.getOrDefault(key(0x6060, 0), 0L);
            long position = (int) (long) od.getOrDefault(key(0x6064, 0), 0L);
            if (mode == 1) {
                long target = (int) (long) od.getOrDefault(key(0x607A, 0), 0L);
                position = (cw & 0x40) != 0 ? position + target : target;
                sw |= 0x400;
            } else if (mode == 6) {
                position = (int) (long) od.getOrDefault(key(0x2081, 0), 0L);
                sw |= 0x1400;
                referenced = 0x8000;
            }
            od.put(key(0x6064, 0), position & 0xFFFFFFFFL);
        }
        od.put(key(0x6041, 0), sw | referenced);
    }

    /** Asks for the transmit PDO of this COB-ID to be received at each SYNC. */
    public synchronized void addReceivedPDO(int cobid) {
        receivedPDOs.add(cobid);
    }

    /** Sends a SYNC: the transmit PDOs asked for, from the nodes that answer. */
    public synchronized PDOData sync() {
        PDOData data = new PDOData();
        for (int cobid : receivedPDOs) {
            int nodeID = cobid & 0x7F;
            int pdo = (cobid - 0x180 - nodeID) / 0x100;
            Map<Integer, Long> od = nodes.get(nodeID);
            if (od != null && pdo >= 0 && pdo < 4 && (cobid - nodeID) % 0x100 == 0x80) {
                data.getPDOs().put(cobid, pack(od, 0x1A00 + pdo));
            }
        }
        return data;
    }

    /** The word of a transmit PDO whose mapping is at the given index. */
    private static long pack(Map<Integer, Long> od, int mappingIndex) {
        long word = 0;
        int shift = 0;
        int n = (int) (long) od.getOrDefault(key(mappingIndex, 0), 0L);
        for (int i = 1; i <= n && shift < 64; i++) {
            long entry = od.getOrDefault(key(mappingIndex, i), 0L);
            int bits = (int) (entry & 0xFF);
            long value = od.getOrDefault(key((int) (entry >> 16), (int) (entry >> 8) & 0xFF), 0L);
            word |= (bits >= 64 ? value : value & ((1L << bits) - 1)) << shift;
            shift += bits;
        }
        return word;
    }
}
