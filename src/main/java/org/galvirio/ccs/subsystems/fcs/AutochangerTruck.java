/*
 * Reports where one autochanger truck is: HANDOFF, ONLINE and STANDBY are each read from their own
 * pair of complementary sensors. These three flags and a combined error flag are published on the
 * status bus under the truck's path.
 */
package org.galvirio.ccs.subsystems.fcs;

import org.galvirio.ccs.Subsystem;
import org.galvirio.ccs.bus.data.KeyValueData;
import org.galvirio.ccs.bus.data.KeyValueDataList;
import org.galvirio.ccs.commons.annotations.LookupField;
import org.galvirio.ccs.commons.annotations.LookupName;
import org.galvirio.ccs.commons.annotations.LookupPath;

/**
 * A truck of the autochanger: where its sensors see it (HANDOFF, ONLINE, STANDBY), each
 * position read by a pair of complementary sensors.
 */
public class AutochangerTruck {

    @LookupName
    protected String name;

    @LookupPath
    protected String path;

    @LookupField(strategy = LookupField.Strategy.TOP)
    private Subsystem subs;

    /**
     * The three pairs are read independently, so more than one position can be reported at once.
     */
    protected ComplementarySensors handoffSensors;
    protected ComplementarySensors onlineSensors;
    protected ComplementarySensors standbySensors;

    public String getName() {
        return name;
    }

    public ComplementarySensors getHandoffSensors() {
        return handoffSensors;
    }

    public ComplementarySensors getOnlineSensors() {
        return onlineSensors;
    }

    public ComplementarySensors getStandbySensors() {
        return standbySensors;
    }

    /**
     * Returns the sensor pair's on state as last updated; no hardware is read here.
     */
    public boolean isAtHandoff() {
        return handoffSensors.isOn();
    }

    public boolean isAtOnline() {
        return onlineSensors.isOn();
    }

    public boolean isAtStandby() {
        return standbySensors.isOn();
    }

    public boolean isHandoffSensorsInError() {
        return handoffSensors.isInError();
    }

    public boolean isOnlineSensorsInError() {
        return onlineSensors.isInError();
    }

    public boolean isStandbySensorsInError() {
        return standbySensors.isInError();
    }

    /**
     * True as soon as any one of the three pairs is in error.
     */
    public boolean isPositionSensorsInError() {
        return isHandoffSensorsInError() || isOnlineSensorsInError() || isStandbySensorsInError();
    }

    /**
     * Builds four keys from the present sensor values and publishes them as one entry under the
     * truck's path.
     */
    public void publishData() {
        KeyValueDataList data = new KeyValueDataList();
        data.addData("atHandoff", isAtHandoff());
        data.addData("atOnline", isAtOnline());
        data.addData("atStandby", isAtStandby());
        data.addData("inError", isPositionSensorsInError());
        subs.publishSubsystemDataOnStatusBus(new KeyValueData(path, data));
    }
}
