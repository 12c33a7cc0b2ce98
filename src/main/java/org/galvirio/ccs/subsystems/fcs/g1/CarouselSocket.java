package org.galvirio.ccs.subsystems.fcs.g1;

import org.galvirio.ccs.bus.BadCommandException;
import org.galvirio.ccs.bus.ErrorInCommandExecutionException;
import org.galvirio.ccs.subsystems.fcs.Filter;
import org.galvirio.ccs.subsystems.fcs.FilterClampModule;
import org.galvirio.ccs.subsystems.fcs.HardwareErrorDetectedException;
import org.galvirio.ccs.subsystems.fcs.common.FilterClampState;
import org.galvirio.ccs.subsystems.fcs.common.FilterLocation;

/**
 * A socket of the oldest generation's carousel: its clamps X- and X+, its position on the
 * carousel, the carousel position where it is at standby, and the filter it holds. The state of
 * the clamps is the one they read on their sensors last.
 */
public class CarouselSocket {

    private FilterClampModule clampXminus;
    private FilterClampModule clampXplus;
    private double position;
    private double standbyPosition;
    private volatile Filter filter;

    public FilterClampModule getClampXminus() {
        return clampXminus;
    }

    public void setClampXminus(FilterClampModule clamp) {
        this.clampXminus = clamp;
    }

    public FilterClampModule getClampXplus() {
        return clampXplus;
    }

    public void setClampXplus(FilterClampModule clamp) {
        this.clampXplus = clamp;
    }

    public double getPosition() {
        return position;
    }

    public void setPosition(double position) {
        this.position = position;
    }

    public double getStandbyPosition() {
        return standbyPosition;
    }

    public void setStandbyPosition(double standbyPosition) {
        this.standbyPosition = standbyPosition;
    }

    public Filter getFilter() {
        return filter;
    }

    public void putFilterOnSocket(Filter filter) {
        this.filter = filter;
        filter.setFilterLocation(FilterLocation.ONCAROUSEL);
    }

    public void removeFilter() {
        this.filter = null;
    }

    /** No clamp sees a filter; the clamps that disagree are a hardware error. */
    public boolean isEmpty() throws HardwareErrorDetectedException {
        boolean engaged = clampXminus.isFilterEngaged();
        if (engaged != clampXplus.isFilterEngaged()) {
            throw new HardwareErrorDetectedException(this + ": the clamps disagree on the filter presence");
        }
        return !engaged;
    }

    public boolean isClampedOnFilter() {
        return isInState(FilterClampState.CLAMPEDONFILTER);
    }

    public boolean isUnclampedOnFilter() {
        return isInState(FilterClampState.UNCLAMPEDONFILTER);
    }

    public boolean isUnclampedEmpty() {
        return isInState(FilterClampState.UNCLAMPEDEMPTY);
    }

    public boolean isReadyToClamp() {
        return isInState(FilterClampState.READYTOCLAMP);
    }

    private boolean isInState(FilterClampState state) {
        return clampXminus.getState() == state && clampXplus.getState() == state;
    }

    public void updateClampsStateWithSensors() {
        clampXminus.updateStateWithSensors();
        clampXplus.updateStateWithSensors();
    }

    /** Unlocks both clamps by themselves. */
    public String unlockClamps() throws BadCommandException, ErrorInCommandExecutionException {
        return clampXminus.unlock() + ", " + clampXplus.unlock();
    }

    /** Called when the clamps leave the filter's contact; nothing to do unless simulated. */
    public void releaseClampsContact() {
    }

    /** Called when the clamps engage the filter's contact; nothing to do unless simulated. */
    public void engageClampsContact() {
    }

    @Override
    public String toString() {
        return "position " + position + ", standby at " + standbyPosition + ", filter "
                + (filter == null ? "none" : filter.getName()) + ", clamps " + clampXminus.getState() + " / " + clampXplus.getState();
    }
}
