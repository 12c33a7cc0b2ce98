/*
 * Boots a CANopen network reached through the TCP proxy, then prepares its ADC, all driven by
 * tick(). Once the proxy says this client is ready, bootHardware reads "boot" and "info" lines
 * from the socket until nodeNB nodes have booted and sent their identity, storing them as
 * CanOpenNode entries. After that, initADC sends two SDO writes to node 1. The flags
 * hardwareBooted and adcInitialized make each phase repeat on later ticks until it succeeds, and
 * each failure is logged.
 */
package org.galvirio.ccs.subsystems.fcs.drivers.g1;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.galvirio.ccs.framework.Module;
import org.galvirio.ccs.subsystems.fcs.drivers.ApcTcpProxy;
import org.galvirio.ccs.subsystems.fcs.errors.BootingHardwareError;
import org.galvirio.ccs.subsystems.fcs.errors.ReadingADCError;

/**
 * Proxy to a CANopen network reached through the TCP proxy: it creates the
 * nodes from the boot lines received on the socket and sends CANopen commands.
 */
public class CanOpenProxy extends Module {

    private ApcTcpProxy tcpProxy;
    private String myClientName = "CanOpenProxy";
    /**
     * Number of nodes expected. It bounds the boot loop and sizes the nodes array, which
     * initModule rebuilds from it.
     */
    private int nodeNB = 2;
    /**
     * These boot and info counters are not reset after a failed attempt, so the next tick's
     * attempt resumes from the counts already reached.
     */
    private int bootednodeNB = 0;
    private int infoNB = 0;
    /**
     * Filled in boot order: each booted node goes into the slot numbered by the boot count at that
     * time.
     */
    private CanOpenNode[] nodes = new CanOpenNode[nodeNB];
    private boolean hardwareBooted = false;
    private boolean adcInitialized = false;

    public ApcTcpProxy getTcpProxy() {
        return tcpProxy;
    }

    public void setTcpProxy(ApcTcpProxy apcTcpProxy) {
        this.tcpProxy = apcTcpProxy;
    }

    public String getMyClientName() {
        return myClientName;
    }

    public void setMyClientName(String myClientName) {
        this.myClientName = myClientName;
    }
    //Module initialization method executed on Module startup
    @Override
    public void initModule() {
       initNodes();
    }

    private void initNodes() {
        nodes = new CanOpenNode[nodeNB];
    }

    @Override
    public void tick() {
        //monitors the incoming socket with boot info
        if (hardwareBooted == false && tcpProxy.isReady(myClientName)) {
            // Boot is tried only once the proxy reports this client ready. On failure,
            // hardwareBooted stays false, so boot is retried on the next tick.
            try {
                bootHardware();
            } catch (BootingHardwareError ex) {
                Logger.getLogger(CanOpenProxy.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        // adcInitialized is set only after initADC returns normally, so a refused write is retried
        // on every tick.
        if (hardwareBooted && adcInitialized == false) {
            try {
                initADC(1, 1);
                adcInitialized = true;
                log.debug("ADC is initialized");
            } catch (ReadingADCError ex) {
                Logger.getLogger(CanOpenProxy.class.getName()).log(Level.SEVERE, null, ex);
            } catch (HardwareNotBootedError ex) {
                Logger.getLogger(CanOpenProxy.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }

    /**
     * waits for boot info then create instances of Nodes
     */
    private void bootHardware() throws BootingHardwareError {
            // The loop ends only when both counts reach nodeNB. Lines with any other command still
            // use up a read. For two nodes, "boot,1", "boot,2", "info,1,…", "info,2,…" take four
            // reads.
            while ((bootednodeNB < nodeNB) || (infoNB < nodeNB)) {
                String bootLine = tcpProxy.readFromSocket(myClientName);
                // A null read ends the attempt with an error; the counts reached so far are kept.
                if (bootLine == null) {
                    throw new BootingHardwareError(myClientName);
                }

                String[] words = bootLine.split(",");
                if (words.length < 2) {
                    throw new BootingHardwareError(myClientName);
                }
                String command = words[0];
                int nodeID = parseField(words[1]);
                log.debug("Received on socket command = " + command + "," + nodeID);
                if (command.equals("boot")) {
                    // A boot line arriving after all slots are filled is an error, for instance a
                    // repeated boot while info lines are still awaited.
                    if (bootednodeNB >= nodes.length) {
                        throw new BootingHardwareError(myClientName, nodeID);
                    }
                    nodes[bootednodeNB] = new CanOpenNode(nodeID);
                    bootednodeNB++;
                    log.debug("Node " + nodeID + " added");
                    log.debug("Hardware booted nb=" + bootednodeNB);
                } else if (command.equals("info")) {
                    // An info line needs six fields: the command, then node, type, vendor, product
                    // code and revision.
                    if (words.length < 6) {
                        throw new BootingHardwareError(myClientName, nodeID);
                    }
                    int type = parseField(words[2]);
                    int vendor = parseField(words[3]);
                    int productCode = parseField(words[4]);
                    int revision = parseField(words[5]);
                    // The node must already have booted, or addNodeInfo throws.
                    addNodeInfo(nodeID, type, vendor, productCode, revision);
                    infoNB++;
                    log.debug("Node Info" + nodeID + " added");
                }
            } // End while
        // infoNB can pass nodeNB when info lines repeat before the last boot. For example,
        // "info,1" received twice gives 3 with nodeNB 2, which fails here.
        if ((bootednodeNB == nodeNB) && (infoNB == nodeNB)) {
            hardwareBooted = true;
        } else {
            throw new BootingHardwareError(myClientName);
        }
    }

    /**
     * Fields are read as decimal. A non-numeric field turns into a BootingHardwareError.
     */
    private int parseField(String field) throws BootingHardwareError {
        try {
            return Integer.parseInt(field);
        } catch (NumberFormatException ex) {
            throw new BootingHardwareError(myClientName);
        }
    }

    /**
     * Sets the identity on every booted node with this id, and fails if none has it.
     */
    private void addNodeInfo(int aNodeID, int aType, int aVendor, int aProductCode, int aRevision) throws BootingHardwareError {
        boolean nodeFound = false;
        for (int i=0;i<nodes.length;i++) {
            if (nodes[i] != null) {
                if (nodes[i].getNodeID() == aNodeID) {
                    nodes[i].setNodeInfo(aType, aVendor, aProductCode, aRevision);
                    nodeFound = true;
                }
            }
        }
        if (nodeFound == false) {
            throw new BootingHardwareError(myClientName, aNodeID);
        }
    }

    /**
     * Lists the booted nodes one per line, skipping empty slots, and both logs and returns the
     * text.
     */
    public String listNodes() {
        StringBuilder sb = new StringBuilder();
        sb.append("Nodes LIST = ");
        for (int i=0;i<nodes.length;i++) {
            if (nodes[i] != null) {
                sb.append("\n");
                sb.append(nodes[i].toString());
            }
        }
        log.debug(sb.toString());
        return sb.toString();
    }

    /**
     * Needs a booted network. It writes index 0x0709, then 0x070A (subindex 2, size 1, data 1),
     * and sends the second write only if the first was acknowledged. An answer that is not a
     * String is thrown back inside ReadingADCError. The syncNB argument is not used in either
     * command.
     */
    private void initADC(int nodeID, int syncNB) throws ReadingADCError, HardwareNotBootedError {
        String canOpenCommand;
        if (hardwareBooted == false) {
           throw new HardwareNotBootedError();
        }
        //need nodeID + syncNB
        canOpenCommand = buildCanOpenCommand("wsdo", nodeID, 0x0709, 0x0002, 0x0001, 0x0001);
        Object ack = getTcpProxy().call(getMyClientName(), canOpenCommand);
        if (ack instanceof String) {
            log.debug("initADC-step1 = "+ack);
            // init second step
            canOpenCommand = buildCanOpenCommand("wsdo", nodeID, 0x070A, 0x0002, 0x0001, 0x0001);
            Object ack2 = getTcpProxy().call(getMyClientName(), canOpenCommand);
            log.debug("initADC-step2 = "+ack2);
            if (!(ack2 instanceof String)) {
                throw new ReadingADCError(ack2);
            }
        } else {
            throw new ReadingADCError(ack);
        }
    }

    private Object sendCanOpen(String canOpenCmd) {
        return getTcpProxy().call(getMyClientName(), canOpenCmd);
    }

    public void stop() {
        getTcpProxy().stop();
    }

    /**
     * returns a string representing a command which can be sent to hardware
     *
     * @param command: rdo (read object), wdo (write object), rsdo (read
     * synchronous objects), wsdo (write synchronous objects)
     * @param nodeID: CAN bus slave ID
     * @param index: CAN OPEN address
     * @param subIndex: CAN OPEN subindex
     * @param size: size of the data
     * @param data: data to be written
     * @return the comma separated command line
     */
    private static String buildCanOpenCommand(String command, int nodeID, int index, int subIndex, int size, int data) {
        // Numbers are written in decimal. For example, ("wsdo", 1, 0x0709, 2, 1, 1) gives
        // "wsdo,1,1801,2,1,1".
        StringBuilder sb = new StringBuilder();
        String  s = ",";
        sb.append(command);
        sb.append(s);
        sb.append(nodeID);
        sb.append(s);
        sb.append(index);
        sb.append(s);
        sb.append(subIndex);
        sb.append(s);
        sb.append(size);
        sb.append(s);
        sb.append(data);
        return sb.toString();
    }

    public int readADC(int nodeID, int inputID, int index, int subindex) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    public int writeDAC(int nodeID, int inputID, int index, int subindex, int value) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

}
