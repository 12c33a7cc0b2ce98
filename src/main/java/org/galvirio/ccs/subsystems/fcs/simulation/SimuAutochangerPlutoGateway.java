/*
 * Drives the simulated sensors of the autochanger through the inherited setSensors and setSensor
 * calls, each command setting a consistent picture of the trucks, filter, latches or online
 * clamps. Where a picture has a controller side, the same command also writes the matching
 * controller value: the rail controllers' position for truck positions, a current of plus or minus
 * one on the latch controllers, or the clamp's own open or clamp current. postInit composes three
 * of these commands into the starting picture.
 */
package org.galvirio.ccs.subsystems.fcs.simulation;

import java.util.ArrayList;
import java.util.List;

import org.galvirio.ccs.command.annotations.Command;
import org.galvirio.ccs.commons.annotations.LookupField;
import org.galvirio.ccs.subsystems.fcs.AutochangerOnlineClamp;
import org.galvirio.ccs.subsystems.fcs.AutochangerTruck;
import org.galvirio.ccs.subsystems.fcs.AutochangerTwoLatches;
import org.galvirio.ccs.subsystems.fcs.AutochangerTwoTrucks;

/**
 * The simulated gateway of the autochanger: it sets the sensors of the trucks, latches, online
 * clamps and filter, and the positions of the trucks' controllers or the currents of the other
 * controllers with them, so that the simulated controllers agree with the sensors.
 */
public class SimuAutochangerPlutoGateway extends SimuPlutoGatewayWithFilterID {

    /**
     * Supplies the handoff, standby and online positions written to the rail controllers.
     */
    @LookupField(strategy = LookupField.Strategy.TREE)
    private AutochangerTwoTrucks autochangerTrucks;

    @LookupField(strategy = LookupField.Strategy.TREE)
    private List<AutochangerTruck> trucks = new ArrayList<>();

    @LookupField(strategy = LookupField.Strategy.TREE)
    private AutochangerTwoLatches latches;

    @LookupField(strategy = LookupField.Strategy.TREE)
    private List<AutochangerOnlineClamp> onlineClamps = new ArrayList<>();

    /**
     * Every rail controller in this list receives the same position, so they agree with one
     * another and with the truck sensors.
     */
    @LookupField(strategy = LookupField.Strategy.TREE)
    private List<SimuAutochangerLinearRailController> railControllers = new ArrayList<>();

    /** The autochanger starts empty at HANDOFF, latches open, online clamps open. */
    @Override
    public void postInit() {
        simulateAutochangerTrucksAreAtHandoff();
        simulateAutochangerIsEmpty();
        simulateAutochangerLatchesAreUnlocked();
        // Sets only the sensors of open online clamps; unlike
        // simulateAutochangerOnlineClampsAreOpened, no current is sent to the clamp controllers
        // here.
        for (AutochangerOnlineClamp clamp : onlineClamps) {
            setSensors(clamp.getCloseSensors(), false);
            setSensors(clamp.getOpenSensors(), true);
        }
    }

    /**
     * Sets the same three sensor groups on every truck; a resting position has exactly one group
     * on, travel has none.
     */
    private void trucksSensors(boolean handoff, boolean online, boolean standby) {
        for (AutochangerTruck t : trucks) {
            setSensors(t.getHandoffSensors(), handoff);
            setSensors(t.getOnlineSensors(), online);
            setSensors(t.getStandbySensors(), standby);
        }
    }

    private void trucksPosition(int position) {
        for (SimuAutochangerLinearRailController c : railControllers) {
            c.setPosition(position);
        }
    }

    @Command(type = Command.CommandType.ACTION, level = 1, description = "Simulate that the trucks are at HANDOFF.")
    public void simulateAutochangerTrucksAreAtHandoff() {
        trucksSensors(true, false, false);
        // The rail controllers get the handoff position too, so a position read from them matches
        // the sensors.
        trucksPosition(autochangerTrucks.getHandoffPosition());
    }

    @Command(type = Command.CommandType.ACTION, level = 1, description = "Simulate that the trucks are at STANDBY.")
    public void simulateAutochangerTrucksAreAtStandby() {
        trucksSensors(false, false, true);
        trucksPosition(autochangerTrucks.getStandbyPosition());
    }

    @Command(type = Command.CommandType.ACTION, level = 1, description = "Simulate that the trucks are ONLINE.")
    public void simulateAutochangerTrucksAreOnline() {
        trucksSensors(false, true, false);
        trucksPosition(autochangerTrucks.getOnlinePosition());
    }

    /** The trucks between two positions: no position sensor is on. */
    public void simulateAutochangerTrucksAreInTravel() {
        // Only sensors change: the rail controllers keep the position of the last command that set
        // one.
        trucksSensors(false, false, false);
    }

    /** The trucks near ONLINE, where the ONLINE sensors are already on. */
    public void simulateOnlineSensorsOn() {
        // Same sensors as simulateAutochangerTrucksAreOnline, but the rail controllers are left
        // where they are, for trucks near but not at the online position.
        trucksSensors(false, true, false);
    }

    private void filterEngaged(boolean engaged) {
        setSensors(latches.getFilterEngagedXminusSensors(), engaged);
        setSensors(latches.getFilterEngagedXplusSensors(), engaged);
    }

    @Command(type = Command.CommandType.ACTION, level = 1, description = "Simulate that no filter is on the trucks.")
    public void simulateAutochangerIsEmpty() {
        filterEngaged(false);
        // An empty autochanger also reports filter id 0.
        simulateFilterID(0);
    }

    @Command(type = Command.CommandType.ACTION, level = 1, description = "Simulate that a filter is on the trucks.")
    public void simulateFilterIsOnAutochanger() {
        // Sets only the engaged sensors; the filter id is left as it was, so
        // simulateFilterIDOnAutochanger sets it separately.
        filterEngaged(true);
    }

    @Command(type = Command.CommandType.ACTION, level = 1, description = "Simulate the id of the filter on the trucks.")
    public void simulateFilterIDOnAutochanger(int filterID) {
        simulateFilterID(filterID);
    }

    private void latchesLocked(boolean locked) {
        setSensors(latches.getLockXminusSensors(), locked);
        setSensors(latches.getLockXplusSensors(), locked);
        setSensors(latches.getUnlockXminusSensors(), !locked);
        setSensors(latches.getUnlockXplusSensors(), !locked);
        // Plus one when locked and minus one when unlocked: SimuAutochanger reads only the sign of
        // these currents before each sensor reading and sets the lock and unlock sensors from it
        // again, so the sensors set above persist through that step.
        latches.getLatchXminusController().writeCurrent(locked ? 1 : -1);
        latches.getLatchXplusController().writeCurrent(locked ? 1 : -1);
    }

    @Command(type = Command.CommandType.ACTION, level = 1, description = "Simulate that the latches are closed.")
    public void simulateAutochangerLatchesAreLocked() {
        latchesLocked(true);
    }

    @Command(type = Command.CommandType.ACTION, level = 1, description = "Simulate that the latches are open.")
    public void simulateAutochangerLatchesAreUnlocked() {
        latchesLocked(false);
    }

    @Command(type = Command.CommandType.ACTION, level = 1, description = "Simulate that the online clamps are open.")
    public void simulateAutochangerOnlineClampsAreOpened() {
        for (AutochangerOnlineClamp clamp : onlineClamps) {
            setSensors(clamp.getCloseSensors(), false);
            setSensors(clamp.getOpenSensors(), true);
            // The clamp's own open current is sent and kept by the clamp; in current mode
            // SimuAutochanger derives the open and close sensors from that current's sign before
            // each sensor reading.
            clamp.sendCurrentToControllerAndSaveValue(clamp.getCurrentToOpen());
        }
    }

    @Command(type = Command.CommandType.ACTION, level = 1, description = "Simulate that the online clamps are locked.")
    public void simulateAutochangerOnlineClampsAreLocked() {
        for (AutochangerOnlineClamp clamp : onlineClamps) {
            setSensors(clamp.getCloseSensors(), true);
            setSensors(clamp.getOpenSensors(), false);
            clamp.sendCurrentToControllerAndSaveValue(clamp.getCurrentToClamp());
        }
    }

    @Command(type = Command.CommandType.ACTION, level = 1, description = "Simulate that the carousel holds the filter at STANDBY.")
    public void simulateCarouselIsHoldingFilter() {
        // Sensors named by string; these two keep whether the carousel holds the filter at
        // standby.
        setSensor("carouselHoldingFilter", true);
    }

    @Command(type = Command.CommandType.ACTION, level = 1, description = "Simulate that the carousel does not hold a filter at STANDBY.")
    public void simulateCarouselIsNotHoldingFilter() {
        setSensor("carouselHoldingFilter", false);
    }

    @Command(type = Command.CommandType.ACTION, level = 1, description = "Simulate that the loader holds the filter at HANDOFF.")
    public void simulateLoaderIsHoldingFilter() {
        setSensor("loaderHoldingFilter", true);
    }
}
