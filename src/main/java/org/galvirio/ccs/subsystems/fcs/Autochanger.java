package org.galvirio.ccs.subsystems.fcs;

import org.galvirio.ccs.Subsystem;
import org.galvirio.ccs.bus.data.KeyValueData;
import org.galvirio.ccs.bus.data.KeyValueDataList;
import org.galvirio.ccs.command.annotations.Command;
import org.galvirio.ccs.commons.annotations.ConfigurationParameter;
import org.galvirio.ccs.commons.annotations.LookupField;
import org.galvirio.ccs.commons.annotations.LookupName;
import org.galvirio.ccs.commons.annotations.LookupPath;
import org.galvirio.ccs.framework.HasLifecycle;
import org.galvirio.ccs.subsystems.fcs.common.FilterHolder;
import org.galvirio.ccs.subsystems.fcs.drivers.CanOpenProxy;
import org.galvirio.ccs.subsystems.fcs.drivers.PlutoGateway;
import org.galvirio.ccs.subsystems.fcs.errors.RejectedCommandException;
import org.galvirio.ccs.subsystems.fcs.utils.FcsUtils;

/**
 * The autochanger: its trucks carry a filter between STANDBY (the carousel), HANDOFF (the
 * loader) and ONLINE, where the online clamps hold it; its latches hold the filter on the
 * trucks. Its state is read from the sensors of its safety-PLC gateway; the carousel and the
 * loader, when they are in the same agent, tell whether they hold a filter, else the gateway's
 * sensors do.
 */
public class Autochanger implements HasLifecycle, FilterHolder {

    @LookupName
    protected String name;

    @LookupPath
    protected String path;

    @LookupField(strategy = LookupField.Strategy.TOP)
    protected Subsystem subs;

    @LookupField(strategy = LookupField.Strategy.TREE)
    protected MainModule main;

    @LookupField(strategy = LookupField.Strategy.TREE)
    protected AutochangerTwoTrucks autochangerTrucks;

    @LookupField(strategy = LookupField.Strategy.TREE)
    protected AutochangerTwoLatches latches;

    @LookupField(strategy = LookupField.Strategy.TREE)
    protected AutochangerThreeOnlineClamps onlineClamps;

    @LookupField(strategy = LookupField.Strategy.TREE)
    protected FilterIdentificator filterIdentificator;

    @LookupField(strategy = LookupField.Strategy.TREE, pathFilter = "(.*/)?tcpProxy")
    protected CanOpenProxy tcpProxy;

    @LookupField(strategy = LookupField.Strategy.TREE, pathFilter = "(.*/)?acSensorsGateway")
    protected PlutoGateway acSensorsGateway;

    @LookupField(strategy = LookupField.Strategy.TREE, pathFilter = "carousel")
    protected Carousel carousel;

    @LookupField(strategy = LookupField.Strategy.TREE, pathFilter = "loader")
    protected Loader loader;

    /** Sensors of the gateway that tell whether the carousel, or the loader, holds the filter. */
    protected DigitalSensor carouselHoldingFilterSensor;
    protected DigitalSensor loaderHoldingFilterSensor;

    @ConfigurationParameter(range = "0..2000", description = "Time to wait for the brakes of the linear rails", units = "millisecond", category = "autochanger")
    protected volatile long waitTimeForBrakeLR = 100;

    @ConfigurationParameter(range = "0..5000", description = "Time to wait for the protection system to take a new position into account", units = "millisecond", category = "autochanger")
    protected volatile long waitTimeForProtectionSystem = 500;

    @ConfigurationParameter(range = "0..5000", description = "Largest distance between the carousel and the standby position of its socket for the trucks to go to STANDBY", units = "unitless", category = "autochanger")
    protected volatile int carouselDeltaPositionMax = 100;

    public AutochangerTwoTrucks getAutochangerTrucks() {
        return autochangerTrucks;
    }

    public AutochangerTwoLatches getLatches() {
        return latches;
    }

    public AutochangerThreeOnlineClamps getOnlineClamps() {
        return onlineClamps;
    }

    public CanOpenProxy getTcpProxy() {
        return tcpProxy;
    }

    public long getWaitTimeForBrakeLR() {
        return waitTimeForBrakeLR;
    }

    /** Reads the gateway's sensors and updates the trucks, latches, online clamps and filter id. */
    @Override
    @Command(type = Command.CommandType.QUERY, level = 0, description = "Read the sensors and update the state of the autochanger.")
    public void updateStateWithSensors() {
        acSensorsGateway.updateValues();
        autochangerTrucks.updateState();
        latches.updateState();
        onlineClamps.updateState();
        filterIdentificator.updateFilterId();
        publishData();
    }

    public void publishData() {
        KeyValueDataList data = new KeyValueDataList();
        data.addData("filterID", getFilterID());
        data.addData("empty", isEmpty());
        data.addData("holdingFilter", isHoldingFilter());
        subs.publishSubsystemDataOnStatusBus(new KeyValueData(path, data));
    }

    @Command(type = Command.CommandType.QUERY, level = 0, description = "Return true if no filter is on the trucks.")
    public boolean isEmpty() {
        return !latches.isFilterEngaged();
    }

    /** A filter is on the trucks and the latches hold it. */
    @Override
    @Command(type = Command.CommandType.QUERY, level = 0, description = "Return true if a filter is held by the latches.")
    public boolean isHoldingFilter() {
        return !isEmpty() && latches.isClosed();
    }

    @Override
    @Command(type = Command.CommandType.QUERY, level = 0, description = "The id of the filter on the trucks, as last read.")
    public int getFilterID() {
        return filterIdentificator.getFilterId();
    }

    public boolean isFilterOnAC(int filterID) {
        return getFilterID() == filterID;
    }

    @Override
    public boolean isAtStandby() {
        return autochangerTrucks.isAtStandby();
    }

    @Override
    public boolean isAtHandoff() {
        return autochangerTrucks.isAtHandoff();
    }

    public boolean isAtOnline() {
        return autochangerTrucks.isAtOnline();
    }

    @Command(type = Command.CommandType.QUERY, level = 0, description = "Return true if the carousel holds a filter at STANDBY.")
    public boolean isCarouselHoldingFilterAtStandby() {
        if (carousel != null) {
            return carousel.isHoldingFilterAtStandby();
        }
        return carouselHoldingFilterSensor != null && carouselHoldingFilterSensor.isOn();
    }

    @Command(type = Command.CommandType.QUERY, level = 0, description = "Return true if the loader holds a filter at HANDOFF.")
    public boolean isLoaderHoldingFilterAtHandoff() {
        if (loader != null) {
            return loader.isHoldingFilterAtHandoff();
        }
        return loaderHoldingFilterSensor != null && loaderHoldingFilterSensor.isOn();
    }

    /** The carousel at STANDBY, the loader at HANDOFF or the online clamps at ONLINE hold the filter. */
    private boolean isFilterHeldByAnotherHolder() {
        return (isAtStandby() && isCarouselHoldingFilterAtStandby())
                || (isAtHandoff() && isLoaderHoldingFilterAtHandoff())
                || (isAtOnline() && onlineClamps.isLocked());
    }

    /**
     * Refuses a motion of the trucks that would pull a filter held at the same time by the
     * autochanger and by the carousel, the loader or the online clamps, or that would move a
     * filter that nothing holds.
     */
    @Command(type = Command.CommandType.QUERY, level = 1, description = "Check that the trucks can move with regard to the filter.")
    public void checkFilterSafetyBeforeMotion() {
        if (isEmpty()) {
            return;
        }
        boolean heldByAutochanger = latches.isClosed();
        boolean heldByOther = isFilterHeldByAnotherHolder();
        if (heldByAutochanger && heldByOther) {
            throw new RejectedCommandException(name + ": the filter is held by the autochanger and by another holder: trucks can't move.");
        }
        if (!heldByAutochanger && !heldByOther) {
            throw new RejectedCommandException(name + ": a filter is on the trucks but nothing holds it: trucks can't move.");
        }
    }

    /** The trucks may not move a filter out of closed online clamps. */
    public void checkLinearRailMotionAllowed() {
        if (isAtOnline() && isHoldingFilter() && (onlineClamps.isClosed() || onlineClamps.isAnyClosed())) {
            throw new RejectedCommandException(name + ": online clamps are closed on the filter held by the trucks: trucks can't move.");
        }
    }

    /** The online clamps may move only with the trucks at ONLINE. */
    public void checkOnlineClampMotionAllowed() {
        if (!isAtOnline()) {
            throw new RejectedCommandException(name + ": trucks are not ONLINE: online clamps can't move.");
        }
    }

    /** The online clamps act on a filter at ONLINE. */
    public void checkConditionsForActioningOnlineClamps() {
        checkOnlineClampMotionAllowed();
        if (isEmpty()) {
            throw new RejectedCommandException(name + ": no filter on the trucks: online clamps can't move.");
        }
    }

    /** The latches close on a filter at STANDBY or at HANDOFF. */
    @Command(type = Command.CommandType.QUERY, level = 1, description = "Check that the latches can be closed.")
    public void checkConditionsForClosingLatches() {
        if (isEmpty()) {
            throw new RejectedCommandException(name + ": no filter on the trucks: latches can't be closed.");
        }
        if (!isAtStandby() && !isAtHandoff()) {
            throw new RejectedCommandException(name + ": trucks are neither at STANDBY nor at HANDOFF: latches can't be closed.");
        }
    }

    /** The latches open on a filter that the carousel, the loader or the online clamps hold. */
    @Command(type = Command.CommandType.QUERY, level = 1, description = "Check that the latches can be opened.")
    public void checkConditionsForOpeningLatches() {
        if (isEmpty()) {
            throw new RejectedCommandException(name + ": no filter on the trucks: latches can't be opened.");
        }
        if (!isFilterHeldByAnotherHolder()) {
            throw new RejectedCommandException(name + ": nothing else holds the filter: latches can't be opened.");
        }
    }

    /** The trucks go to STANDBY only when the carousel's socket is at its standby position. */
    public void checkCarouselDeltaPosition() {
        if (carousel != null && carousel.getSocketAtStandby() != null
                && Math.abs(carousel.getPosition() - carousel.getSocketAtStandby().getStandbyPosition()) > carouselDeltaPositionMax) {
            throw new RejectedCommandException(name + ": the carousel is not at the standby position of its socket.");
        }
    }

    /** Has the carousel read its sensors again, once the trucks moved. */
    public void carouselUpdateStandbyState() {
        if (carousel != null) {
            carousel.updateStateWithSensors();
        }
    }

    /** Gives the protection system the time to take the trucks' position into account. */
    public void waitForProtectionSystemUpdate() {
        FcsUtils.sleep(waitTimeForProtectionSystem, name);
    }

    /** The filter online is clamped: the filter changer is ready. */
    public void updateFCSStateToReady() {
        main.updateAgentState(FcsEnumerations.FilterReadinessState.READY);
    }

    /** Takes the filter of the carousel's socket at standby: trucks to STANDBY, latches closed. */
    @Command(type = Command.CommandType.ACTION, level = 1, description = "Grab the filter of the socket at STANDBY.", timeout = 60000)
    public void grabFilterAtStandby() {
        autochangerTrucks.goToStandby();
        updateStateWithSensors();
        latches.close();
    }

    /** Moves the filter held from STANDBY to ONLINE, where the online clamps lock it. */
    @Command(type = Command.CommandType.ACTION, level = 1, description = "Move the filter from STANDBY to ONLINE and clamp it.", timeout = 120000)
    public void moveAndClampFilterOnline() {
        if (isAtStandby()) {
            autochangerTrucks.moveToApproachStandbyPositionWithLowVelocity();
            if (carousel != null) {
                carousel.releaseClamps();
            }
        }
        autochangerTrucks.moveAndClampFilterOnline();
    }

    @Override
    public String toString() {
        return name + " filterID=" + getFilterID() + " empty=" + isEmpty() + " holding=" + isHoldingFilter();
    }
}
