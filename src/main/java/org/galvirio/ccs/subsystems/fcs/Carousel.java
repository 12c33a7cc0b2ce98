/*
 * Turns the carousel so a chosen socket comes to STANDBY, and works the clamps of the socket
 * there. updateStateWithSensors asks the proxy for fresh PDO data; updateState then takes the
 * position from the carousel controller, finds the socket whose id the IO module reports at
 * STANDBY, updates every socket and publishes. rotateSocketToStandby checks the clamps and the
 * autochanger, stores targetPosition and runs the MobileItem action. Its startAction starts a
 * profile-position move to targetPosition, and its isActionCompleted compares the refreshed
 * position with it within positionRange. unlockClamps and releaseClamps act only on the socket at
 * STANDBY and read the sensors again afterwards.
 */
package org.galvirio.ccs.subsystems.fcs;

import java.util.ArrayList;
import java.util.List;

import org.galvirio.ccs.bus.data.KeyValueData;
import org.galvirio.ccs.bus.data.KeyValueDataList;
import org.galvirio.ccs.command.annotations.Command;
import org.galvirio.ccs.commons.annotations.ConfigurationParameter;
import org.galvirio.ccs.commons.annotations.LookupField;
import org.galvirio.ccs.subsystems.fcs.EPOSEnumerations.ControlWord;
import org.galvirio.ccs.subsystems.fcs.EPOSEnumerations.EposMode;
import org.galvirio.ccs.subsystems.fcs.FcsEnumerations.FilterClampState;
import org.galvirio.ccs.subsystems.fcs.FcsEnumerations.MobileItemAction;
import org.galvirio.ccs.subsystems.fcs.common.FilterHolder;
import org.galvirio.ccs.subsystems.fcs.common.MobileItem;
import org.galvirio.ccs.subsystems.fcs.drivers.CanOpenEPOSCarousel;
import org.galvirio.ccs.subsystems.fcs.drivers.CanOpenProxy;
import org.galvirio.ccs.subsystems.fcs.drivers.CanOpenTTC580;
import org.galvirio.ccs.subsystems.fcs.errors.FailedCommandException;
import org.galvirio.ccs.subsystems.fcs.errors.RejectedCommandException;
import org.galvirio.ccs.subsystems.fcs.utils.FcsUtils;

/**
 * The carousel: it turns its five sockets, each holding a filter with two clamps, to STANDBY,
 * where the autochanger takes or gives a filter. Its controller gives its position; its IO
 * module (TTC580) the socket at STANDBY and the sensors of the clamps; the clamp controllers
 * unlock the clamps of the socket at STANDBY. Whether the autochanger holds the filter at
 * STANDBY comes from the autochanger when it is in the same agent, else from a sensor.
 */
public class Carousel extends MobileItem implements FilterHolder {

    @LookupField(strategy = LookupField.Strategy.TREE)
    protected CanOpenEPOSCarousel carouselController;

    @LookupField(strategy = LookupField.Strategy.TREE)
    protected CanOpenTTC580 hyttc580;

    /**
     * Only a component whose path ends in tcpProxy is taken; it is asked for fresh PDO data before
     * each state update.
     */
    @LookupField(strategy = LookupField.Strategy.TREE, pathFilter = "(.*/)?tcpProxy")
    protected CanOpenProxy tcpProxy;

    /**
     * The sockets found in the tree; a socket is matched to the STANDBY reading by its id.
     */
    @LookupField(strategy = LookupField.Strategy.TREE)
    protected List<CarouselSocket> sockets = new ArrayList<>();

    /**
     * Null when no component at path "autochanger" is found; then isAutochangerHoldingFilter and
     * checkConditionsForRotation rely on autochangerHoldingFilterSensor instead.
     */
    @LookupField(strategy = LookupField.Strategy.TREE, pathFilter = "autochanger")
    protected Autochanger autochanger;

    /** Sensor that tells whether the autochanger holds the filter at STANDBY. */
    protected DigitalSensor autochangerHoldingFilterSensor;

    /**
     * A full turn in increments; in this class it is used only through getFullTurn.
     */
    @ConfigurationParameter(description = "Carousel positions in a full turn", units = "increment", category = "carousel")
    protected volatile int fullTurn = 4360000;

    /**
     * Tolerance of isActionCompleted. With target 872000, a position of 871995 is 5 away and ends
     * the rotation, while 871985 is 15 away and does not.
     */
    @ConfigurationParameter(range = "0..1000", description = "Largest distance to the target position at the end of a rotation", units = "increment", category = "carousel")
    protected volatile int positionRange = 10;

    /**
     * Timeout given to executeAction for each rotation.
     */
    @ConfigurationParameter(range = "0..120000", description = "Time for a rotation", units = "millisecond", category = "carousel")
    protected volatile long timeoutForRotation = 30000;

    /**
     * Cached by updateState or updatePosition; getPosition does not read the device.
     */
    private volatile int position;
    /**
     * Null when no socket has the id that the IO module reports at STANDBY.
     */
    protected volatile CarouselSocket socketAtStandby;
    /**
     * Set by homing and not cleared anywhere in this class.
     */
    private volatile boolean homingDone;
    /**
     * Written by rotateSocketToStandby before executeAction; startAction and isActionCompleted
     * both read it, so it must be set first.
     */
    private volatile int targetPosition;

    @Command(type = Command.CommandType.QUERY, level = 0, description = "The position of the carousel as last read.")
    public int getPosition() {
        return position;
    }

    public List<CarouselSocket> getSockets() {
        // Returns a copy, so callers can't change the carousel's list.
        return new ArrayList<>(sockets);
    }

    public int getFullTurn() {
        return fullTurn;
    }

    @Command(type = Command.CommandType.QUERY, level = 0, description = "The socket at STANDBY as last read.")
    public CarouselSocket getSocketAtStandby() {
        return socketAtStandby;
    }

    public CarouselSocket getSocketByName(String socketName) {
        // The name is checked before the search, so a malformed name fails there, and an unknown
        // one fails with IllegalArgumentException below.
        FcsUtils.checkSocketName(socketName);
        for (CarouselSocket s : sockets) {
            if (s.getName().equals(socketName)) {
                return s;
            }
        }
        throw new IllegalArgumentException(name + " has no socket " + socketName);
    }

    /** The socket that holds the filter of this id, or null. */
    public CarouselSocket getSocketHoldingFilter(int filterID) {
        // Takes the first socket in list order with that id; with none it returns null instead of
        // throwing.
        return sockets.stream().filter(s -> s.getFilterID() == filterID).findFirst().orElse(null);
    }

    @Command(type = Command.CommandType.QUERY, level = 0, description = "Return true if homing has been done.")
    public boolean isHomingDone() {
        return homingDone;
    }

    @Command(type = Command.CommandType.QUERY, level = 0, description = "Return true if the socket at STANDBY holds a filter clamped.")
    public boolean isHoldingFilterAtStandby() {
        // False when no socket is at STANDBY.
        return socketAtStandby != null && socketAtStandby.isClampedOnFilter();
    }

    /** Reads the clamps' sensors and updates the carousel's state. */
    public void updateClampsStateWithSensors() {
        updateStateWithSensors();
    }

    /** The socket at STANDBY is empty and its clamps locked, to clamp the filter brought there. */
    @Command(type = Command.CommandType.QUERY, level = 0, description = "Return true if the socket at STANDBY is ready to grab a filter.")
    public boolean isReadyToGrabAFilterAtStandby() {
        // Both clamps must be LOCKED with NOFILTER read, the pair that CarouselClamp maps to
        // READYTOCLAMP; false with no socket at STANDBY.
        return socketAtStandby != null && isReadyToGrab(socketAtStandby.getClampXminus()) && isReadyToGrab(socketAtStandby.getClampXplus());
    }

    private static boolean isReadyToGrab(CarouselClamp clamp) {
        return clamp.isLocked() && clamp.getFilterPresenceStatus() == FcsEnumerations.FilterPresenceStatus.NOFILTER;
    }

    @Override
    public boolean isHoldingFilter() {
        return isHoldingFilterAtStandby();
    }

    @Override
    public int getFilterID() {
        // Gives 0 when no socket is at STANDBY.
        return socketAtStandby == null ? 0 : socketAtStandby.getFilterID();
    }

    @Command(type = Command.CommandType.QUERY, level = 0, description = "Return true if the autochanger holds the filter at STANDBY.")
    public boolean isAutochangerHoldingFilter() {
        // The autochanger in the tree takes precedence; it must be both at STANDBY and holding a
        // filter.
        if (autochanger != null) {
            return autochanger.isAtStandby() && autochanger.isHoldingFilter();
        }
        // Without the autochanger the sensor decides, and a missing sensor gives false.
        return autochangerHoldingFilterSensor != null && autochangerHoldingFilterSensor.isOn();
    }

    @Override
    public boolean myDevicesReady() {
        // Only the carousel controller and the IO module count; the clamp controllers are not
        // checked.
        return carouselController.isInitialized() && hyttc580.isInitialized();
    }

    /** Reads the PDOs, then updates the position, the socket at STANDBY and the clamps. */
    @Override
    @Command(type = Command.CommandType.QUERY, level = 0, description = "Read the sensors and update the state of the carousel.")
    public void updateStateWithSensors() {
        // Fresh PDO data comes first, so updateState reads the values of this moment instead of
        // older ones.
        tcpProxy.updatePDOData();
        updateState();
    }

    /** Updates the state from the values the devices last sent. */
    public void updateState() {
        position = carouselController.getPosition();
        // The socket id is decoded from the IO module's first PDO.
        int id = hyttc580.getSocketId(hyttc580.getPdo1());
        // No match leaves socketAtStandby null, which the methods below test before using it.
        socketAtStandby = sockets.stream().filter(s -> s.getId() == id).findFirst().orElse(null);
        // Each socket updates its own state from its clamps.
        for (CarouselSocket s : sockets) {
            s.updateState();
        }
        publishData();
    }

    @Command(type = Command.CommandType.QUERY, level = 0, description = "Read the position on the controller.")
    public void updatePosition() {
        // Reads the controller with readPosition instead of the cached getPosition that
        // updateState uses; it neither changes socketAtStandby nor publishes.
        position = carouselController.readPosition();
    }

    /** Refuses a rotation while a filter is unclamped at STANDBY or the autochanger is there. */
    @Command(type = Command.CommandType.QUERY, level = 1, description = "Check that the carousel can rotate.")
    public void checkConditionsForRotation() {
        if (socketAtStandby != null) {
            FilterClampState state = socketAtStandby.getClampsState();
            // UNCLAMPEDONFILTER and UNDEFINED refuse the rotation, and any other clamp state lets
            // it go on. With no socket at STANDBY, this check is skipped.
            if (state == FilterClampState.UNCLAMPEDONFILTER || state == FilterClampState.UNDEFINED) {
                throw new RejectedCommandException(name + ": the clamps of " + socketAtStandby.getName() + " at STANDBY are "
                        + state + ": the carousel can't rotate.");
            }
        }
        // With the autochanger present, its being at STANDBY refuses the rotation even without a
        // filter; without it, only the holding sensor can refuse.
        if (autochanger != null ? autochanger.isAtStandby() : isAutochangerHoldingFilter()) {
            throw new RejectedCommandException(name + ": the autochanger is at STANDBY: the carousel can't rotate.");
        }
    }

    @Command(type = Command.CommandType.ACTION, level = 1, description = "Rotate the carousel to put the socket at STANDBY.", timeout = 60000)
    public void rotateSocketToStandby(String socketName) {
        // An unknown name throws before any device is read or moved.
        CarouselSocket socket = getSocketByName(socketName);
        updateStateWithSensors();
        // A socket already at STANDBY returns at once, without the rotation checks.
        if (socket.isAtStandby()) {
            return;
        }
        checkConditionsForRotation();
        // The checks run on the state just refreshed.
        checkReadyForAction();
        // The target comes from the socket and is set before executeAction, so startAction and
        // isActionCompleted use it.
        targetPosition = socket.getStandbyPosition();
        executeAction(MobileItemAction.MOVE_TO_ABSOLUTE_POSITION, timeoutForRotation);
        // Checked on the state as last refreshed. A rotation that ended within positionRange of
        // the target with the socket not seen at STANDBY fails here.
        if (!socket.isAtStandby()) {
            throw new FailedCommandException(name + ": " + socketName + " is not at STANDBY after rotation.");
        }
    }

    /** Turns an empty socket to STANDBY, when the socket there holds a filter. */
    @Command(type = Command.CommandType.ACTION, level = 1, description = "Rotate an empty socket to STANDBY.", timeout = 60000)
    public void rotateEmptySocketAtStandby() {
        updateStateWithSensors();
        // An empty socket already at STANDBY returns without moving; with no socket at STANDBY,
        // the search below still runs.
        if (socketAtStandby != null && socketAtStandby.isEmpty()) {
            return;
        }
        // The first empty socket in list order is chosen. If the list holds sockets 1 to 5 in
        // order and only 2 and 4 are empty, socket 2 is turned to STANDBY.
        for (CarouselSocket s : sockets) {
            if (s.isEmpty()) {
                rotateSocketToStandby(s.getName());
                return;
            }
        }
        throw new RejectedCommandException(name + ": no socket is empty: no empty socket can be put at STANDBY.");
    }

    /** Unlocks the clamps of the socket at STANDBY, once the autochanger holds its filter. */
    @Command(type = Command.CommandType.ACTION, level = 1, description = "Unlock the clamps of the socket at STANDBY.")
    public void unlockClamps() {
        // Unlocking is allowed only on a socket at STANDBY that is clamped on its filter.
        if (socketAtStandby == null || !socketAtStandby.isClampedOnFilter()) {
            throw new RejectedCommandException(name + ": the clamps at STANDBY are not clamped on a filter.");
        }
        // The autochanger must hold the filter before the clamps let go.
        if (!isAutochangerHoldingFilter()) {
            throw new RejectedCommandException(name + ": the autochanger does not hold the filter at STANDBY: clamps can't be unlocked.");
        }
        // X- is unlocked before X+; each clamp recomputes its state from sensor values not yet
        // refreshed.
        socketAtStandby.getClampXminus().unlock();
        socketAtStandby.getClampXplus().unlock();
        // The refresh reads the sensors after the unlock current, so the check below uses new
        // values.
        updateStateWithSensors();
        // The socket must now report itself unclamped on its filter, else the command fails with
        // the state found.
        if (!socketAtStandby.isUnclampedOnFilter()) {
            throw new FailedCommandException(name + ": the clamps at STANDBY are " + socketAtStandby.getClampsState() + " after unlock.");
        }
    }

    /** Releases the clamps of the socket at STANDBY, once its filter is gone. */
    @Command(type = Command.CommandType.ACTION, level = 1, description = "Release the clamps of the socket at STANDBY.")
    public void releaseClamps() {
        updateStateWithSensors();
        // With no socket at STANDBY, nothing is released.
        if (socketAtStandby != null) {
            // Each clamp refuses while it still reads clamped on a filter; if X+ refuses, X- has
            // already been released.
            socketAtStandby.getClampXminus().release();
            socketAtStandby.getClampXplus().release();
            updateStateWithSensors();
        }
    }

    /** Makes the position read on the encoder the controller's position. */
    @Command(type = Command.CommandType.ACTION, level = 1, description = "Do homing of the carousel.")
    public void homing() {
        // The position read on the SSI encoder becomes the controller's absolute position.
        carouselController.defineAbsolutePosition(carouselController.readSSIPosition());
        homingDone = true;
        updateStateWithSensors();
    }

    @Override
    public void startAction(MobileItemAction action) {
        // The controller is enabled and put in profile position mode before the target and the
        // start command are written.
        carouselController.goToOperationEnable();
        carouselController.changeMode(EposMode.PROFILE_POSITION);
        carouselController.writeTargetPosition(targetPosition);
        // This control word starts the move to targetPosition as an absolute position.
        carouselController.writeControlWord(ControlWord.ABSOLUTE_POSITION_AND_MOVE);
    }

    @Override
    public boolean isActionCompleted(MobileItemAction action) {
        // Uses position as last refreshed by updateStateWithSensorsToCheckIfActionIsCompleted.
        return Math.abs(position - targetPosition) <= positionRange;
    }

    @Override
    public void updateStateWithSensorsToCheckIfActionIsCompleted() {
        updateStateWithSensors();
    }

    @Override
    public void abortAction(MobileItemAction action, long delay) {
        // An abort quick-stops the controller; the delay is not used, and the controller is not
        // switched off here.
        carouselController.quickStop();
    }

    @Override
    public void endAction(MobileItemAction action) {
        // The controller is switched off, then the state is read again, so callers see the final
        // position and socket at STANDBY.
        carouselController.goToSwitchOnDisabled();
        updateStateWithSensors();
    }

    @Override
    public void quickStopAction(MobileItemAction action, long delay) {
        carouselController.quickStop();
    }

    @Override
    public void publishData() {
        KeyValueDataList data = new KeyValueDataList();
        data.addData("position", position);
        // "none" is published when no socket is at STANDBY.
        data.addData("socketAtStandby", socketAtStandby == null ? "none" : socketAtStandby.getName());
        data.addData("holdingFilterAtStandby", isHoldingFilterAtStandby());
        subs.publishSubsystemDataOnStatusBus(new KeyValueData(path, data));
        // Each socket publishes its own data after the carousel's.
        sockets.forEach(CarouselSocket::publishData);
    }
}
