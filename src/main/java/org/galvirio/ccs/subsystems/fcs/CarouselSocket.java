/*
 * Holds one carousel socket's state and publishes it. The two clamps' states are merged into one
 * socket state. The filter id is kept in software, apart from the sensors: it is set when a filter
 * is put on the socket, or at init by the filter manager. Standby is judged two ways, from the
 * carousel's socket at standby and from the IO module's PDOs.
 */
package org.galvirio.ccs.subsystems.fcs;

import org.galvirio.ccs.Subsystem;
import org.galvirio.ccs.bus.data.KeyValueData;
import org.galvirio.ccs.command.annotations.Command;
import org.galvirio.ccs.commons.annotations.ConfigurationParameter;
import org.galvirio.ccs.commons.annotations.LookupField;
import org.galvirio.ccs.commons.annotations.LookupName;
import org.galvirio.ccs.commons.annotations.LookupPath;
import org.galvirio.ccs.subsystems.fcs.FcsEnumerations.FilterClampState;
import org.galvirio.ccs.subsystems.fcs.FcsEnumerations.SlaveModuleStatus;
import org.galvirio.ccs.subsystems.fcs.drivers.CanOpenTTC580;

/**
 * A socket of the carousel: its two clamps, its standby position (the carousel position where
 * it faces the autochanger) and the id of the filter it holds.
 */
public class CarouselSocket {

    @LookupName
    protected String name;

    @LookupPath
    protected String path;

    @LookupField(strategy = LookupField.Strategy.TOP)
    private Subsystem subs;

    @LookupField(strategy = LookupField.Strategy.TREE)
    private Carousel carousel;

    @LookupField(strategy = LookupField.Strategy.TREE)
    private CanOpenTTC580 hyttc580;

    @LookupField(strategy = LookupField.Strategy.TREE)
    private FilterManager filterManager;

    protected CarouselClamp clampXminus;
    protected CarouselClamp clampXplus;
    /**
     * Compared with the socket id that the slave module reports in each PDO of the IO module.
     */
    protected int id;

    @ConfigurationParameter(description = "Carousel position where the socket is at STANDBY", units = "increment", category = "carousel")
    protected volatile int standbyPosition;

    /**
     * Kept in software, not read from the sensors: 0 means no filter, and it changes only through
     * setFilterID or putFilterOnSocket, so it can disagree with isEmpty.
     */
    private volatile int filterID;

    public String getName() {
        return name;
    }

    public int getId() {
        return id;
    }

    public int getStandbyPosition() {
        return standbyPosition;
    }

    public CarouselClamp getClampXminus() {
        return clampXminus;
    }

    public CarouselClamp getClampXplus() {
        return clampXplus;
    }

    @Command(type = Command.CommandType.QUERY, level = 0, description = "The id of the filter in the socket, 0 when none.")
    public int getFilterID() {
        return filterID;
    }

    public void setFilterID(int filterID) {
        this.filterID = filterID;
    }

    /** Records the filter in the socket. */
    public void putFilterOnSocket(Filter filter) {
        setFilterID(filter.getFilterID());
    }

    /** The state of both clamps, or UNDEFINED when they disagree. */
    @Command(type = Command.CommandType.QUERY, level = 0, description = "The state of the clamps.")
    public FilterClampState getClampsState() {
        FilterClampState s = clampXminus.getClampState();
        // Example: CLAMPEDONFILTER on both clamps gives CLAMPEDONFILTER, while CLAMPEDONFILTER and
        // READYTOCLAMP gives UNDEFINED, so isClampedOnFilter and isUnclampedOnFilter are both
        // false whenever the clamps disagree.
        return s == clampXplus.getClampState() ? s : FilterClampState.UNDEFINED;
    }

    public boolean isClampedOnFilter() {
        return getClampsState() == FilterClampState.CLAMPEDONFILTER;
    }

    public boolean isUnclampedOnFilter() {
        return getClampsState() == FilterClampState.UNCLAMPEDONFILTER;
    }

    /** No clamp sees a filter. */
    public boolean isEmpty() {
        // One clamp seeing a filter is enough for the socket to count as holding one.
        return !clampXminus.isFilterEngaged() && !clampXplus.isFilterEngaged();
    }

    @Command(type = Command.CommandType.QUERY, level = 0, description = "Return true if the socket is at STANDBY.")
    public boolean isAtStandby() {
        // Identity check: true only when the carousel's socket at standby is this very object.
        return carousel.getSocketAtStandby() == this;
    }

    /** What the slave module of the socket reports through the IO module. */
    public SlaveModuleStatus getSlaveModuleStatus() {
        // PDO1 is checked first, so if both PDOs name this id the socket counts as at standby; an
        // id in neither gives UNKNOWN.
        if (CanOpenTTC580.getSlaveModuleSocketId(hyttc580.getPdo1()) == id) {
            return SlaveModuleStatus.IS_SOCKET_AT_STANDBY;
        }
        if (CanOpenTTC580.getSlaveModuleSocketId(hyttc580.getPdo2()) == id) {
            return SlaveModuleStatus.IS_SOCKET_NOT_AT_STANDBY;
        }
        return SlaveModuleStatus.UNKNOWN;
    }

    /** Updates the clamps' state from their sensors as last read. */
    public void updateState() {
        // Uses sensor values already read, so call it after the sensors are refreshed or the state
        // lags behind.
        clampXminus.updateState();
        clampXplus.updateState();
    }

    public void publishData() {
        StatusDataPublishedByCarouselSocket status = new StatusDataPublishedByCarouselSocket();
        status.setSocketID(id);
        status.setClampsState(getClampsState());
        status.setFilterID(filterID);
        // Empty name when no filter manager was found; otherwise "none" for an id that no filter
        // has, such as 0.
        status.setFilterName(filterManager == null ? "" : filterManager.getFilterNameByID(filterID));
        status.setAtStandby(isAtStandby());
        // Available means at least one clamp sees a filter, not that filterID is non-zero.
        status.setAvailable(!isEmpty());
        // Published under the socket's own path, so each socket has its own status key.
        subs.publishSubsystemDataOnStatusBus(new KeyValueData(path, status));
    }

    @Override
    public String toString() {
        return name + " " + getClampsState() + " filterID=" + filterID;
    }
}
