package org.galvirio.ccs.subsystems.fcs.singlefiltertest;

import org.galvirio.ccs.command.annotations.Command;
import org.galvirio.ccs.commons.annotations.LookupField;
import org.galvirio.ccs.subsystems.fcs.Carousel;
import org.galvirio.ccs.subsystems.fcs.CarouselClamp;
import org.galvirio.ccs.subsystems.fcs.CarouselClampSensor;
import org.galvirio.ccs.subsystems.fcs.CarouselSocket;
import org.galvirio.ccs.subsystems.fcs.Filter;
import org.galvirio.ccs.subsystems.fcs.drivers.CanOpenSensor14bits;
import org.galvirio.ccs.subsystems.fcs.errors.ClampsOrLatchesDisagreeException;
import org.galvirio.ccs.subsystems.fcs.errors.RejectedCommandException;

/**
 * The carousel of the single-filter test: its first socket always at STANDBY, whose two clamps read
 * their lock and filter presence sensors on an analog input module and are unlocked by their
 * controllers. Whether the autochanger holds the filter comes from the autochanger of the test,
 * else (the carousel alone) from the gateway's sensor.
 */
public class SftCarousel extends Carousel {

    @LookupField(strategy = LookupField.Strategy.SIBLINGS, pathFilter = "autochanger")
    private BasicAutoChanger sftAutochanger;

    public CarouselClamp getClampXminus() {
        return getSocketAtStandby().getClampXminus();
    }

    public CarouselClamp getClampXplus() {
        return getSocketAtStandby().getClampXplus();
    }

    @Override
    public boolean myDevicesReady() {
        return getClampXminus().myDevicesReady() && getClampXplus().myDevicesReady();
    }

    @Override
    public boolean isAutochangerHoldingFilter() {
        return sftAutochanger != null ? sftAutochanger.isHoldingFilterAtStandby() : super.isAutochangerHoldingFilter();
    }

    /** Reads the clamps' sensors and updates their state. */
    @Override
    public void updateStateWithSensors() {
        updateState();
    }

    /**
     * Reads the sensors of the clamps at STANDBY and updates the sockets' state; the two clamps at
     * STANDBY in different states are an error.
     */
    @Override
    public void updateState() {
        socketAtStandby = sockets.get(0);
        for (CarouselClamp clamp : new CarouselClamp[]{getClampXminus(), getClampXplus()}) {
            read(clamp.getLockSensor());
            read(clamp.getFilterPresenceSensor());
        }
        for (CarouselSocket socket : sockets) {
            socket.updateState();
        }
        publishData();
        if (getClampXminus().getClampState() != getClampXplus().getClampState()) {
            throw new ClampsOrLatchesDisagreeException(name + ": the clamps at STANDBY don't agree: " + getClampXminus() + ", " + getClampXplus());
        }
    }

    private static void read(CarouselClampSensor sensor) {
        if (sensor instanceof CanOpenSensor14bits) {
            ((CanOpenSensor14bits) sensor).updateValue();
        }
    }

    @Command(type = Command.CommandType.ACTION, level = 1, description = "Grab the filter brought at STANDBY by the autochanger.")
    public String grabFilterAtStandby(Filter filter) {
        updateStateWithSensors();
        if (!socketAtStandby.isClampedOnFilter()) {
            throw new RejectedCommandException(name + ": the clamps at STANDBY are " + socketAtStandby.getClampsState() + ": no filter to grab.");
        }
        socketAtStandby.setFilterID(filter.getFilterID());
        publishData();
        return name + ": " + filter.getName() + " is grabbed at STANDBY";
    }

    @Command(type = Command.CommandType.ACTION, level = 1, description = "Unlock the clamps on the filter at STANDBY, held by the autochanger.")
    public String ungrabFilterAtStandby(String filterName) {
        updateStateWithSensors();
        unlockClamps();
        socketAtStandby.setFilterID(0);
        publishData();
        return name + ": " + filterName + " is ungrabbed at STANDBY";
    }
}
