package org.galvirio.ccs.subsystem.refrig.data;

import java.io.Serializable;

import org.galvirio.ccs.subsystem.common.states.BulkPowerState;
import org.galvirio.ccs.subsystem.refrig.constants.TrimHeaterOpState;
import org.galvirio.ccs.subsystem.refrig.constants.TrimHeaters;

/**
 * The state of the thermal agent, published as "ThermalState": its update period, the bulk
 * power state (null when it does not follow it), the IDs of its trim heaters, and for each
 * heater, by ID, its operation state, its power (W) and its regulation temperature (C).
 */
public class ThermalState implements Serializable {

    private static final long serialVersionUID = 8140264305583393112L;

    private final int tickMillis;
    private final BulkPowerState bulkPowerState;
    private final Integer[] trimHeaters;
    private final TrimHeaterOpState[] opState = new TrimHeaterOpState[TrimHeaters.NUM_TRIM_HEATERS];
    private final double[] power = new double[TrimHeaters.NUM_TRIM_HEATERS];
    private final double[] temp = new double[TrimHeaters.NUM_TRIM_HEATERS];

    public ThermalState(int tickMillis, BulkPowerState bulkPowerState, Integer[] trimHeaters) {
        this.tickMillis = tickMillis;
        this.bulkPowerState = bulkPowerState;
        this.trimHeaters = trimHeaters;
    }

    public int getTickMillis() {
        return tickMillis;
    }

    public BulkPowerState getBulkPowerState() {
        return bulkPowerState;
    }

    public Integer[] getTrimHeaters() {
        return trimHeaters;
    }

    public TrimHeaterOpState getTrimHeaterState(int htr) {
        return opState[htr];
    }

    public double getTrimHeaterPower(int htr) {
        return power[htr];
    }

    public double getTrimHeaterTemp(int htr) {
        return temp[htr];
    }

    public void setTrimHeater(int htr, TrimHeaterOpState state, double power, double temp) {
        this.opState[htr] = state;
        this.power[htr] = power;
        this.temp[htr] = temp;
    }
}
