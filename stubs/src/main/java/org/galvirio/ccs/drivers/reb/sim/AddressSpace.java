// Stand-in for the REB boards: the register and memory space of a simulated board.
package org.galvirio.ccs.drivers.reb.sim;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.galvirio.ccs.drivers.reb.Client;

/** Words by address; a word never written reads 0. */
public class AddressSpace implements Client {

    private final Map<Integer, Integer> words = new ConcurrentHashMap<>();

    @Override
    public int read(int address) {
        return words.getOrDefault(address, 0);
    }

    @Override
    public void write(int address, int value) {
        words.put(address, value);
    }
}
