package org.galvirio.ccs.subsystems.fcs.drivers;

import org.galvirio.ccs.Subsystem;
import org.galvirio.ccs.bus.data.KeyValueData;
import org.galvirio.ccs.command.annotations.Command;
import org.galvirio.ccs.commons.annotations.ConfigurationParameter;
import org.galvirio.ccs.commons.annotations.LookupField;
import org.galvirio.ccs.commons.annotations.LookupName;
import org.galvirio.ccs.commons.annotations.LookupPath;
import org.galvirio.ccs.drivers.canopenjni.PDOData;
import org.galvirio.ccs.drivers.commons.DriverException;
import org.galvirio.ccs.framework.HasLifecycle;
import org.galvirio.ccs.services.DataProviderDictionaryService;
import org.galvirio.ccs.services.alert.AlertService;
import org.galvirio.ccs.bus.states.AlertState;
import org.galvirio.ccs.subsystems.fcs.FcsAlerts;
import org.galvirio.ccs.subsystems.fcs.FcsEnumerations;
import org.galvirio.ccs.subsystems.fcs.StatusDataPublishedByHardware;
import org.galvirio.ccs.subsystems.fcs.common.AlertRaiser;
import org.galvirio.ccs.subsystems.fcs.common.PieceOfHardware;
import org.galvirio.ccs.subsystems.fcs.errors.FcsHardwareException;
import org.galvirio.ccs.subsystems.fcs.errors.HardwareNotDetectedException;
import org.galvirio.ccs.subsystems.fcs.errors.RejectedCommandException;
import org.galvirio.ccs.utilities.logging.Logger;

/**
 * A node of the CAN bus, reached through the {@link CanOpenProxy} above it in the agent's tree
 * (else the first of the tree): SDO exchanges with its object dictionary, and the PDOs it sends,
 * which the proxy hands to {@link #updateFromPDO}.
 */
public abstract class CanOpenDevice implements PieceOfHardware, AlertRaiser, HasLifecycle {

    protected static final Logger fcslog = Logger.getLogger("org.galvirio.ccs.subsystems.fcs.drivers");

    @LookupName
    protected String name;

    @LookupPath
    protected String path;

    @LookupField(strategy = LookupField.Strategy.TOP)
    protected Subsystem subs;

    @LookupField(strategy = LookupField.Strategy.ANCESTORS)
    protected CanOpenProxy tcpProxy;

    @LookupField(strategy = LookupField.Strategy.TREE)
    protected DataProviderDictionaryService dataProviderDictionaryService;

    @LookupField(strategy = LookupField.Strategy.TREE)
    protected AlertService alertService;

    @ConfigurationParameter(category = "nodeID", units = "unitless", description = "CANopen node ID of the device")
    protected volatile int nodeID;

    @ConfigurationParameter(category = "serialNB", units = "unitless", description = "Serial number of the device")
    protected volatile String serialNB;

    protected volatile boolean booted;
    protected volatile boolean initialized;

    public CanOpenDevice() {
    }

    public CanOpenDevice(int nodeID, String serialNB) {
        this.nodeID = nodeID;
        this.serialNB = serialNB;
    }

    /** A device of the mid generation: its node id in hexadecimal; it has no tick of its own. */
    public CanOpenDevice(String name, int tickMillis, String nodeID, String serialNB) {
        this(Integer.parseInt(nodeID, 16), serialNB);
        this.name = name;
    }

    /** The component of that name in the agent's tree, as the mid generation's devices look up their modules. */
    public Object getModule(String name) {
        return subs == null ? null : subs.getComponentLookup().getComponentByName(name);
    }

    /** Called once the agent initializes its components, for the mid generation's devices; nothing by default. */
    public void initModule() {
    }

    @Override
    public void init() {
        initModule();
    }

    /** Raises a warning, of the older alerts, about this device. */
    public void raiseWarning(FcsEnumerations.FcsAlert alert, String cause, String deviceName, Exception ex) {
        getAlertService().raiseAlert(alert.getAlert(deviceName), AlertState.WARNING, cause + " due to " + ex);
        fcslog.warning(name + ": " + cause, ex);
    }

    @Override
    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    @Override
    public int getNodeID() {
        return nodeID;
    }

    @Override
    public String getSerialNB() {
        return serialNB;
    }

    public CanOpenProxy getTcpProxy() {
        return tcpProxy;
    }

    @Override
    public Subsystem getSubsystem() {
        return subs;
    }

    @Override
    public AlertService getAlertService() {
        return alertService;
    }

    @Override
    @Command(type = Command.CommandType.QUERY, level = 1, description = "Return true if the device answered on the CAN bus.")
    public boolean isBooted() {
        return booted;
    }

    @Override
    @Command(type = Command.CommandType.QUERY, level = 1, description = "Return true if the device is initialized.")
    public boolean isInitialized() {
        return initialized;
    }

    /** Reads an entry of the device's dictionary. */
    public long readSDO(int index, int subindex) {
        return tcpProxy.readSDO(nodeID, index, subindex);
    }

    /** Writes an entry of the device's dictionary; the size is in bytes. */
    public void writeSDO(int index, int subindex, int size, int value) {
        tcpProxy.writeSDO(nodeID, index, subindex, size, value);
    }

    /** Reads an entry of the device's dictionary, index and subindex in hexadecimal; the value in hexadecimal. */
    public String readSDO(String index, String subindex) {
        return tcpProxy.readSDO(Integer.toHexString(nodeID), index, subindex);
    }

    /** Writes an entry of the device's dictionary, all numbers in hexadecimal. */
    public String writeSDO(String index, String subindex, String size, String value) {
        return tcpProxy.writeSDO(Integer.toHexString(nodeID), index, subindex, size, value);
    }

    /** Asks for the PDOs the device sends; none by default. */
    public void doInitializePDOs() throws DriverException {
    }

    /** Takes the values of the PDOs received; nothing by default. */
    public void updateFromPDO(PDOData pdo) {
    }

    @Override
    @Command(type = Command.CommandType.QUERY, level = 1, description = "Ask the CAN bus whether the device answers.")
    public void updateDeviceInfo() {
        try {
            readSDO(0x1000, 0);
            booted = true;
        } catch (FcsHardwareException ex) {
            fcslog.warning(name + " does not answer: " + ex.getMessage());
            booted = false;
            initialized = false;
        }
    }

    @Override
    @Command(type = Command.CommandType.ACTION, level = 1, description = "Check that the device answers, then initialize it.")
    public void initializeAndCheckHardware() {
        updateDeviceInfo();
        if (!booted) {
            throw new HardwareNotDetectedException("device not booted", name, nodeID, serialNB);
        }
        try {
            doInitializePDOs();
        } catch (DriverException ex) {
            throw new FcsHardwareException(name + " could not initialize its PDOs", ex);
        }
        initialized = true;
        publishData();
    }

    /** Refuses a command while the device is not initialized. */
    public void checkInitialized() {
        if (!initialized) {
            throw new RejectedCommandException(name + " is not initialized.");
        }
    }

    @Override
    public void raiseAlarmIfMissing() {
        if (!booted) {
            raiseAlarm(FcsAlerts.HARDWARE_ERROR, name + " is missing: not booted", name);
        }
    }

    @Override
    public void raiseWarningIfMissing() {
        if (!booted) {
            raiseWarning(FcsAlerts.HARDWARE_ERROR, name + " is missing: not booted", name);
        }
    }

    @Command(type = Command.CommandType.QUERY, level = 1, description = "Read the serial number of the device.")
    public String printSerialNumber() {
        return Long.toHexString(readSDO(0x1018, 4));
    }

    @Override
    public void publishData() {
        subs.publishSubsystemDataOnStatusBus(new KeyValueData(path, new StatusDataPublishedByHardware(booted, initialized)));
    }

    @Override
    public String toString() {
        return name + "/nodeID=0x" + Integer.toHexString(nodeID) + "/serialNB=" + serialNB + "/booted=" + booted + "/initialized=" + initialized;
    }
}
