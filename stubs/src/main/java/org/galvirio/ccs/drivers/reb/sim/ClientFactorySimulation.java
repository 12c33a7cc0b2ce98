// Stand-in for the REB boards: links to simulated REB3 boards instead of real ones.
package org.galvirio.ccs.drivers.reb.sim;

import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.galvirio.ccs.drivers.reb.Client;
import org.galvirio.ccs.drivers.reb.ClientFactory;

/**
 * Opens a simulated REB3 board for each id, the same one each time, running its sequencer at
 * the pace of its clock. Its images take their data from {@link #createDataProvider()}.
 */
public class ClientFactorySimulation implements ClientFactory {

    private final Map<Integer, REB3Simulation> boards = new ConcurrentHashMap<>();

    @Override
    public Client createClient(int hardwareType, int id, String ifcName) {
        return boards.computeIfAbsent(id, k -> {
            REB3Simulation board = new REB3Simulation(id, true);
            board.setDataProvider(createDataProvider());
            return board;
        });
    }

    /** The board opened with that id, or null. */
    public AddressSpace getAddressSpaceForId(int id) {
        return boards.get(id);
    }

    /** The data of the images: zeros, unless a subclass gives other data. */
    protected DataProvider createDataProvider() {
        return metadata -> ByteBuffer.allocate(metadata.getLength());
    }
}
