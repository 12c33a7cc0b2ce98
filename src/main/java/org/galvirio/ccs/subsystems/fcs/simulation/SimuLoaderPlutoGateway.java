/*
 * Drives the loader's simulated sensors, one method per physical situation of the carrier, the
 * clamp or the loader, by setting bits through the inherited replaceSensorValue. Each carrier
 * method writes all three carrier position sensors together, so exactly one reads true, or none in
 * travel. The three named carrier positions also move the carrier's controller to the matching
 * position. The clamp methods write the open, closed and clamped sensors as one set in the same
 * way. The looked-up components supply every sensor and position used here, so they must be
 * resolved before any simulate method runs.
 */
package org.galvirio.ccs.subsystems.fcs.simulation;

import org.galvirio.ccs.command.annotations.Command;
import org.galvirio.ccs.commons.annotations.LookupField;
import org.galvirio.ccs.subsystems.fcs.Loader;
import org.galvirio.ccs.subsystems.fcs.LoaderCarrier;
import org.galvirio.ccs.subsystems.fcs.LoaderClamp;

/**
 * The simulated gateway of the loader: it sets the sensors of the carrier, of the clamp and of
 * the filter, and the position of the carrier's controller with the carrier's sensors.
 */
public class SimuLoaderPlutoGateway extends SimuPlutoGateway {

    @LookupField(strategy = LookupField.Strategy.TREE)
    private Loader loader;

    @LookupField(strategy = LookupField.Strategy.TREE)
    private LoaderCarrier carrier;

    @LookupField(strategy = LookupField.Strategy.TREE)
    private LoaderClamp clamp;

    /** The PLC allows the carrier and the hooks to move; the loader starts at HANDOFF, clamp open. */
    @Override
    public void postInit() {
        // These go through setSensor by name, so a gateway whose sensor map lacks either name
        // skips it without error.
        setSensor("carrierMotionAllowed", true);
        setSensor("hooksMotionAllowed", true);
        simulateLoaderCarrierIsAtHandoff();
        simulateLoaderClampIsOpened();
    }

    /**
     * Writes the three carrier sensors as one set so no earlier position bit stays on; for example
     * (false, true, false) is STORAGE.
     */
    private void carrier(boolean handoff, boolean storage, boolean engaged) {
        replaceSensorValue(carrier.getHandoffSensor(), handoff);
        replaceSensorValue(carrier.getStorageSensor(), storage);
        replaceSensorValue(carrier.getEngagedSensor(), engaged);
    }

    @Command(type = Command.CommandType.ACTION, level = 1, description = "Simulate that the carrier is at HANDOFF.")
    public void simulateLoaderCarrierIsAtHandoff() {
        carrier(true, false, false);
        // The controller is moved as well, so its position agrees with the sensor that now reads
        // true.
        carrier.getController().setPosition(carrier.getHandoffPosition());
    }

    @Command(type = Command.CommandType.ACTION, level = 1, description = "Simulate that the carrier is at STORAGE.")
    public void simulateLoaderCarrierIsAtStorage() {
        carrier(false, true, false);
        carrier.getController().setPosition(carrier.getStoragePosition());
    }

    @Command(type = Command.CommandType.ACTION, level = 1, description = "Simulate that the carrier is at ENGAGED.")
    public void simulateLoaderCarrierIsAtEngaged() {
        carrier(false, false, true);
        carrier.getController().setPosition(carrier.getEngagedPosition());
    }

    /** The carrier between two positions. */
    public void simulateLoaderCarrierIsInTravel() {
        // Clears all three sensors but leaves the controller's position where it was, and it has
        // no Command annotation, unlike its neighbours.
        carrier(false, false, false);
    }

    /**
     * Same one-set rule as the carrier: each clamp state writes all three clamp sensors.
     */
    private void clamp(boolean opened, boolean closed, boolean clamped) {
        replaceSensorValue(clamp.getOpenSensor(), opened);
        replaceSensorValue(clamp.getClosedSensor(), closed);
        replaceSensorValue(clamp.getClampedSensor(), clamped);
    }

    @Command(type = Command.CommandType.ACTION, level = 1, description = "Simulate that the clamp is open.")
    public void simulateLoaderClampIsOpened() {
        clamp(true, false, false);
    }

    @Command(type = Command.CommandType.ACTION, level = 1, description = "Simulate that the clamp is closed.")
    public void simulateLoaderClampIsClosed() {
        clamp(false, true, false);
    }

    @Command(type = Command.CommandType.ACTION, level = 1, description = "Simulate that the clamp is clamped on the filter.")
    public void simulateLoaderClampIsClamped() {
        // Clamped keeps the closed sensor on too, as (false, true, true), so a reader of the
        // closed sensor still sees the clamp closed.
        clamp(false, true, true);
    }

    @Command(type = Command.CommandType.ACTION, level = 1, description = "Simulate that a filter is on the loader.")
    public void simulateFilterIsOnLoader() {
        // This only turns presence on; nothing in this class turns it off again.
        replaceSensorValue(loader.getFilterPresenceSensor(), true);
    }

    @Command(type = Command.CommandType.ACTION, level = 1, description = "Simulate that the loader is connected on the camera.")
    public void simulateLoaderIsConnectedOnCamera() {
        replaceSensorValue(loader.getConnectedOnCameraSensor(), true);
    }
}
