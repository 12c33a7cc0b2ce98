// Stand-in for the network link to RCM boards and the boards themselves: no board is on this
// machine's network. Each board id has a register map (32-bit registers, zero until written)
// that lives as long as the program; what is written reads back. The network interface named
// on open must exist on this machine.
package org.galvirio.ccs.stubs.rcm;

import java.io.IOException;
import java.net.NetworkInterface;
import java.util.HashMap;
import java.util.Map;

public class RcmLink {

    private static final Map<Integer, Map<Integer, Integer>> boards = new HashMap<>();

    private final Map<Integer, Integer> regs;
    private boolean open = true;

    private RcmLink(Map<Integer, Integer> regs) {
        this.regs = regs;
    }

    /** Connects to a board, through the named interface or (ifc null) any. */
    public static synchronized RcmLink open(int id, String ifc) throws IOException {
        if (ifc != null && NetworkInterface.getByName(ifc) == null) {
            throw new IOException("No network interface " + ifc);
        }
        return new RcmLink(boards.computeIfAbsent(id, k -> new HashMap<>()));
    }

    public void read(int addr, int[] values) throws IOException {
        check();
        synchronized (regs) {
            for (int j = 0; j < values.length; j++) {
                values[j] = regs.getOrDefault(addr + j, 0);
            }
        }
    }

    public void write(int addr, int[] values) throws IOException {
        check();
        synchronized (regs) {
            for (int j = 0; j < values.length; j++) {
                regs.put(addr + j, values[j]);
            }
        }
    }

    public void close() {
        open = false;
    }

    private void check() throws IOException {
        if (!open) {
            throw new IOException("Link is closed");
        }
    }
}
