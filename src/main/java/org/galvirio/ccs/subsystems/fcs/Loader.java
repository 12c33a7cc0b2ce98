package org.galvirio.ccs.subsystems.fcs;

import org.galvirio.ccs.Subsystem;
import org.galvirio.ccs.bus.data.KeyValueData;
import org.galvirio.ccs.command.annotations.Command;
import org.galvirio.ccs.commons.annotations.LookupField;
import org.galvirio.ccs.commons.annotations.LookupName;
import org.galvirio.ccs.commons.annotations.LookupPath;
import org.galvirio.ccs.subsystems.fcs.drivers.PlutoGateway;

/**
 * The loader, which brings a filter into the camera and out: its carrier moves between STORAGE,
 * ENGAGED and HANDOFF, its clamp (hooks) holds the filter. Its state is read from the sensors of
 * its safety-PLC gateway, which also says whether the carrier and the hooks may move.
 */
public class Loader {

    @LookupName
    protected String name;

    @LookupPath
    protected String path;

    @LookupField(strategy = LookupField.Strategy.TOP)
    protected Subsystem subs;

    @LookupField(strategy = LookupField.Strategy.TREE)
    protected LoaderCarrier carrier;

    @LookupField(strategy = LookupField.Strategy.TREE)
    protected LoaderClamp clamp;

    @LookupField(strategy = LookupField.Strategy.TREE, pathFilter = "(.*/)?loaderPlutoGateway")
    protected PlutoGateway loaderPlutoGateway;

    protected DigitalSensor filterPresenceSensor;
    protected DigitalSensor connectedOnCameraSensor;
    protected DigitalSensor carrierMotionAllowedSensor;
    protected DigitalSensor hooksMotionAllowedSensor;

    public DigitalSensor getFilterPresenceSensor() {
        return filterPresenceSensor;
    }

    public DigitalSensor getConnectedOnCameraSensor() {
        return connectedOnCameraSensor;
    }

    public LoaderCarrier getCarrier() {
        return carrier;
    }

    public LoaderClamp getClamp() {
        return clamp;
    }

    /** Reads the gateway's sensors and updates the carrier and the clamp. */
    @Command(type = Command.CommandType.QUERY, level = 0, description = "Read the sensors and update the state of the loader.")
    public void updateStateWithSensors() {
        loaderPlutoGateway.updateValues();
        carrier.updateState();
        clamp.updateState();
        publishData();
    }

    @Command(type = Command.CommandType.QUERY, level = 0, description = "Return true if a filter is on the loader.")
    public boolean isFilterOnLoader() {
        return filterPresenceSensor.isOn();
    }

    @Command(type = Command.CommandType.QUERY, level = 0, description = "Return true if the loader is connected on the camera.")
    public boolean isConnectedOnCamera() {
        return connectedOnCameraSensor.isOn();
    }

    public boolean isCarrierMotionAllowedByPLC() {
        return carrierMotionAllowedSensor.isOn();
    }

    public boolean isHooksMotionAllowedByPLC() {
        return hooksMotionAllowedSensor.isOn();
    }

    /** The carrier is at HANDOFF with a filter clamped. */
    public boolean isHoldingFilterAtHandoff() {
        return carrier.isAtHandoff() && isFilterOnLoader() && clamp.isClamped();
    }

    public void publishData() {
        StatusDataPublishedByLoader status = new StatusDataPublishedByLoader();
        status.setFilterPresent(isFilterOnLoader());
        status.setConnectedOnCamera(isConnectedOnCamera());
        status.setCarrierMotionAllowed(isCarrierMotionAllowedByPLC());
        status.setHooksMotionAllowed(isHooksMotionAllowedByPLC());
        subs.publishSubsystemDataOnStatusBus(new KeyValueData(path, status));
    }
}
