package org.galvirio.ccs.subsystem.power.data;

import java.io.Serializable;
import java.util.Arrays;

/**
 * The state of the ATS power agent: the publication period (ms), the output state of its eight
 * channels (Digital, Analog, ClockHigh, ClockLow, OD, Heater, DPHI, HVBias; null when unknown),
 * and the DPHI and HV bias voltages set.
 */
public class ATSPowerState implements Serializable {

    private static final long serialVersionUID = 1L;

    private final int tickMillis;
    private final Boolean[] powerOn;
    private final double dphi;
    private final double hvBias;

    public ATSPowerState(int tickMillis, Boolean[] powerOn, double dphi, double hvBias) {
        this.tickMillis = tickMillis;
        this.powerOn = powerOn.clone();
        this.dphi = dphi;
        this.hvBias = hvBias;
    }

    public int getTickMillis() {
        return tickMillis;
    }

    public Boolean[] getPowerOn() {
        return powerOn.clone();
    }

    public double getDphi() {
        return dphi;
    }

    public double getHvBias() {
        return hvBias;
    }

    @Override
    public String toString() {
        return "ATSPowerState{tickMillis=" + tickMillis + ", powerOn=" + Arrays.toString(powerOn)
                + ", dphi=" + dphi + ", hvBias=" + hvBias + "}";
    }
}
