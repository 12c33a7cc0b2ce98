// Stand-in for the REB driver: the base register set of one board. Real boards can't be reached
// here; give it a drivers.reb.sim.ClientFactorySimulation to reach simulated ones.
package org.galvirio.ccs.drivers.reb;

/** One REB board, opened through a client factory, and its registers. */
public class BaseSet {

    private ClientFactory clientFactory = (type, id, ifc) -> {
        throw new REBException("No REB board can be reached here (board " + id + " on " + ifc + "): use a simulated one");
    };
    private Client client;

    public void setClientFactory(ClientFactory factory) {
        this.clientFactory = factory;
    }

    /** Opens the board of the given hardware type and id, on the named network interface. */
    public void open(int hardwareType, int id, String ifcName) throws REBException {
        client = clientFactory.createClient(hardwareType, id, ifcName);
    }

    public void close() {
        client = null;
    }

    public int read(int address) throws REBException {
        return client().read(address);
    }

    public void write(int address, int value) throws REBException {
        client().write(address, value);
    }

    private Client client() throws REBException {
        if (client == null) {
            throw new REBException("The REB board is not open");
        }
        return client;
    }
}
