package org.galvirio.ccs.subsystems.fcs.drivers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.galvirio.ccs.HardwareException;
import org.galvirio.ccs.Subsystem;
import org.galvirio.ccs.bus.data.KeyValueData;
import org.galvirio.ccs.command.annotations.Command;
import org.galvirio.ccs.commons.annotations.LookupField;
import org.galvirio.ccs.commons.annotations.LookupName;
import org.galvirio.ccs.commons.annotations.LookupPath;
import org.galvirio.ccs.drivers.canopenjni.CanOpenInterface;
import org.galvirio.ccs.drivers.canopenjni.PDOData;
import org.galvirio.ccs.drivers.canopenjni.SDOAbortException;
import org.galvirio.ccs.framework.AgentPeriodicTask;
import org.galvirio.ccs.framework.HasLifecycle;
import org.galvirio.ccs.subsystems.fcs.FcsAlerts;
import org.galvirio.ccs.subsystems.fcs.StatusDataPublishedByHardware;
import org.galvirio.ccs.subsystems.fcs.common.BridgeToHardware;
import org.galvirio.ccs.subsystems.fcs.common.EPOSController;
import org.galvirio.ccs.subsystems.fcs.common.SensorPluggedOnDevice;
import org.galvirio.ccs.subsystems.fcs.common.TcpProxyInterface;
import org.galvirio.ccs.subsystems.fcs.errors.FcsHardwareException;
import org.galvirio.ccs.subsystems.fcs.errors.SDORequestException;

/**
 * The agent's access to a CAN bus: the CAN interface below it (else the tree's) carries
 * the SDO exchanges of the devices and the PDOs they send. The devices below this proxy in the
 * agent's tree, and the devices that have no proxy above them when this is the tree's first
 * proxy, are its devices: it checks at start which of them answer and initializes those, then
 * every second reads the PDOs received and hands them to its devices.
 */
public class CanOpenProxy implements BridgeToHardware, TcpProxyInterface, HasLifecycle {

    private static final Logger FCSLOG = Logger.getLogger(CanOpenProxy.class.getName());

    @LookupName
    protected String name;

    @LookupPath
    protected String path;

    @LookupField(strategy = LookupField.Strategy.TOP)
    protected Subsystem subs;

    @LookupField(strategy = LookupField.Strategy.CHILDREN)
    protected CanOpenInterface canInterface;

    @LookupField(strategy = LookupField.Strategy.TREE)
    private CanOpenInterface canInterfaceOfTree;

    private final List<CanOpenDevice> devices = new ArrayList<>();
    private final PDOStorage pdoStorage = new PDOStorage();

    /** The PDO words last received, by COB-ID. */
    public static class PDOStorage {

        private volatile PDOData pdoData = new PDOData();

        public PDOData getPDOData() {
            return pdoData;
        }

        /** The last word received with this COB-ID, or null. */
        public Long getPDO(int cobid) {
            return pdoData.getPDOs().get(cobid);
        }
    }

    public String getName() {
        return name;
    }

    /**
     * Takes the CAN interface of the tree when it has none below it, and the devices of the tree
     * that have no proxy above them, when no proxy before this one did.
     */
    @Override
    public void build() {
        if (canInterface == null) {
            canInterface = canInterfaceOfTree;
        }
        for (CanOpenDevice d : subs.getComponentLookup().listDescendants(null, CanOpenDevice.class)) {
            if (d.tcpProxy == null) {
                d.tcpProxy = this;
            }
        }
    }

    @Override
    public void init() {
        devices.clear();
        for (CanOpenDevice d : subs.getComponentLookup().listDescendants(null, CanOpenDevice.class)) {
            if (d.tcpProxy == this) {
                devices.add(d);
            }
        }
    }

    @Override
    public void start() {
        bootProcess();
        subs.getAgentPeriodicTaskService().scheduleAgentPeriodicTask(new AgentPeriodicTask(path + "/updatePDOData", () -> {
            try {
                updatePDOData();
            } catch (RuntimeException ex) {
                FCSLOG.log(Level.WARNING, name + " could not update the PDO data", ex);
            }
        }).withPeriod(Duration.ofSeconds(1)));
    }

    public CanOpenInterface getCanInterface() {
        return canInterface;
    }

    /** The devices that this proxy reaches. */
    public List<CanOpenDevice> getDevices() {
        return new ArrayList<>(devices);
    }

    /** Reads an entry of a node's dictionary. */
    public long readSDO(int nodeID, int index, int subindex) {
        try {
            return canInterface.readSDO(nodeID, index, subindex);
        } catch (SDOAbortException ex) {
            throw new SDORequestException(String.format("%s: rsdo node 0x%x index 0x%x subindex %d: %s", name, nodeID, index, subindex, ex.getMessage()));
        }
    }

    /** Writes an entry of a node's dictionary; the size is in bytes. */
    public void writeSDO(int nodeID, int index, int subindex, int size, int value) {
        try {
            canInterface.writeSDO(nodeID, index, subindex, size, value);
        } catch (SDOAbortException ex) {
            throw new SDORequestException(String.format("%s: wsdo node 0x%x index 0x%x subindex %d: %s", name, nodeID, index, subindex, ex.getMessage()));
        }
    }

    /** Reads an entry of a node's dictionary, all numbers in hexadecimal; the value in hexadecimal. */
    public String readSDO(String nodeID, String index, String subindex) {
        return Long.toHexString(readSDO(Integer.parseInt(nodeID, 16), Integer.parseInt(index, 16), Integer.parseInt(subindex, 16)));
    }

    /** Writes an entry of a node's dictionary, all numbers in hexadecimal. */
    public String writeSDO(String nodeID, String index, String subindex, String size, String value) {
        writeSDO(Integer.parseInt(nodeID, 16), Integer.parseInt(index, 16), Integer.parseInt(subindex, 16),
                Integer.parseInt(size, 16), (int) Long.parseLong(value, 16));
        return "OK";
    }

    /** Asks for the PDO of this COB-ID to be received. */
    public void addReceivedPDO(int cobid) {
        canInterface.addReceivedPDO(cobid);
    }

    /** Sends a SYNC: the PDOs received. */
    public PDOData sync() {
        return canInterface.sync();
    }

    @Override
    @Command(type = Command.CommandType.ACTION, level = 1, description = "Read the PDOs and update the devices with them.")
    public void updatePDOData() {
        PDOData data = sync();
        pdoStorage.pdoData = data;
        for (CanOpenDevice d : devices) {
            d.updateFromPDO(data);
        }
    }

    @Override
    public PDOData getPDOData() {
        return pdoStorage.getPDOData();
    }

    public PDOStorage getPDOStorage() {
        return pdoStorage;
    }

    @Override
    @Command(type = Command.CommandType.QUERY, level = 1, description = "Return true if the CAN bus is connected.")
    public boolean isCanbusConnected() {
        return canInterface != null && canInterface.isConnected();
    }

    /** Whether the bus is connected and all the devices answer. */
    public boolean isHardwareReady() {
        return isReady();
    }

    @Override
    public boolean isReady() {
        return isCanbusConnected() && allDevicesBooted();
    }

    @Override
    @Command(type = Command.CommandType.QUERY, level = 1, description = "Return true if all the devices answer.")
    public boolean allDevicesBooted() {
        return devices.stream().allMatch(CanOpenDevice::isBooted);
    }

    /** Checks which devices answer, and initializes those. */
    @Override
    @Command(type = Command.CommandType.ACTION, level = 1, description = "Check which devices answer and initialize them.")
    public void bootProcess() {
        for (CanOpenDevice d : devices) {
            d.updateDeviceInfo();
            if (d.isBooted()) {
                try {
                    d.initializeAndCheckHardware();
                } catch (RuntimeException ex) {
                    FCSLOG.log(Level.WARNING, name + ": " + d.getName() + " could not be initialized", ex);
                }
            } else {
                d.raiseWarningIfMissing();
            }
        }
        publishData();
    }

    @Override
    public void connectHardware() {
        if (!isCanbusConnected()) {
            throw new HardwareException(false, new FcsHardwareException(name + ": CAN bus not connected"));
        }
        bootProcess();
    }

    @Override
    public void disconnectHardware() {
        deInitializeHardware();
    }

    @Override
    public void deInitializeHardware() {
        for (CanOpenDevice d : devices) {
            d.initialized = false;
        }
    }

    @Override
    public void doShutdown() {
        deInitializeHardware();
    }

    @Override
    @Command(type = Command.CommandType.QUERY, level = 0, description = "Retrieve information for booted devices and checks if CANopen node ID and serial number match those"
            + "in description file .")
    public void checkNewHardware() {
        for (CanOpenDevice d : devices) {
            d.updateDeviceInfo();
            if (d.isBooted() && d.getSerialNB() != null && !d.getSerialNB().equalsIgnoreCase(d.printSerialNumber())) {
                d.raiseAlarm(FcsAlerts.HARDWARE_ERROR, d.getName() + " serial number is " + d.printSerialNumber()
                        + " instead of " + d.getSerialNB(), d.getName());
            }
        }
    }

    @Override
    public void checkControllers() {
        for (CanOpenDevice d : devices) {
            if (d instanceof EPOSController && d.isBooted()) {
                ((EPOSController) d).checkFault(false);
            }
        }
    }

    @Override
    public void resetCommunication(int nodeID) {
        devices.stream().filter(d -> d.getNodeID() == nodeID).forEach(CanOpenDevice::updateDeviceInfo);
    }

    @Override
    @Command(type = Command.CommandType.QUERY, level = 0, description = "List the devices: name, node ID and serial number.")
    public String printHardwareList() {
        return devices.stream().map(d -> String.format("%s nodeID=0x%x serialNB=%s", d.getName(), d.getNodeID(), d.getSerialNB()))
                .collect(Collectors.joining("\n"));
    }

    @Override
    @Command(type = Command.CommandType.QUERY, level = 0, description = "List the devices with their state.")
    public String printHardwareState() {
        return devices.stream().map(d -> d.getName() + " booted=" + d.isBooted() + " initialized=" + d.isInitialized())
                .collect(Collectors.joining("\n"));
    }

    @Override
    public List<String> listHardwareNames() {
        return devices.stream().map(CanOpenDevice::getName).collect(Collectors.toList());
    }

    @Override
    public List<String> listAcSensorsNames() {
        return sensorsOfDevicesNamed("ac");
    }

    @Override
    public List<String> listLoSensorsNames() {
        return sensorsOfDevicesNamed("lo");
    }

    /** The sensors plugged on the devices whose names start so. */
    private List<String> sensorsOfDevicesNamed(String start) {
        return subs.getComponentLookup().listDescendants(null, SensorPluggedOnDevice.class).stream()
                .filter(s -> s.getDeviceName() != null && s.getDeviceName().startsWith(start))
                .map(SensorPluggedOnDevice::getName).collect(Collectors.toList());
    }

    @Override
    public void publishData() {
        subs.publishSubsystemDataOnStatusBus(new KeyValueData(path, new StatusDataPublishedByHardware(isCanbusConnected(), allDevicesBooted())));
    }

    @Override
    public String toString() {
        Map<String, Boolean> state = new TreeMap<>();
        devices.forEach(d -> state.put(d.getName(), d.isBooted()));
        return name + " devices booted: " + state;
    }
}
