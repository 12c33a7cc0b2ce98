package org.galvirio.ccs.subsystem.power.data;

import java.io.Serializable;
import java.util.Arrays;

/**
 * The state of a REB power supply: the publication period (ms), the supply's type (1 for a
 * corner-raft supply) and id, its main power (1 on, 0 off, -1 unknown), for each REB a word
 * whose bit n + 1 is set when its supply n is on (bit 0 when the REB is powered; -1 for an
 * absent REB), and the REBs' HV bias and DPHI DAC settings.
 */
public class RebPsState implements Serializable {

    private static final long serialVersionUID = 1L;

    private final int tickMillis;
    private final int psType;
    private final String psId;
    private final int mainPowerState;
    private final int[] powerState;
    private final double[] hvBiasDacs;
    private final double[] dphiDacs;

    public RebPsState(int tickMillis, int psType, String psId, int mainPowerState, int[] powerState,
                      double[] hvBiasDacs, double[] dphiDacs) {
        this.tickMillis = tickMillis;
        this.psType = psType;
        this.psId = psId;
        this.mainPowerState = mainPowerState;
        this.powerState = powerState.clone();
        this.hvBiasDacs = hvBiasDacs.clone();
        this.dphiDacs = dphiDacs.clone();
    }

    public int getTickMillis() {
        return tickMillis;
    }

    public int getPsType() {
        return psType;
    }

    public String getPsId() {
        return psId;
    }

    public int getMainPowerState() {
        return mainPowerState;
    }

    public int[] getPowerState() {
        return powerState.clone();
    }

    public double[] getHvBiasDacs() {
        return hvBiasDacs.clone();
    }

    public double[] getDphiDacs() {
        return dphiDacs.clone();
    }

    @Override
    public String toString() {
        return "RebPsState{" + psId + ", main=" + mainPowerState + ", power=" + Arrays.toString(powerState)
                + ", hvBiasDacs=" + Arrays.toString(hvBiasDacs) + ", dphiDacs=" + Arrays.toString(dphiDacs)
                + ", tickMillis=" + tickMillis + "}";
    }
}
