/*
 * Simulated PMTest with no device. A timer task each second generates a value for every channel.
 * Voltage follows a sine and current a cosine of an angle that grows with elapsed time,
 * temperature stays near a fixed base, and each gets random noise. Each new value sets or clears
 * channel j's bit in chanState against its fault limits. When the mask changes, the task calls
 * tick and publishState. Default limits come from a fixed table per channel type.
 */
package org.galvirio.ccs.subsystems.powermanage;

import java.util.Properties;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

/*
 * Simulation of PM test system.
 * 
 */
public class PMTestSim extends PMTest {

    private static final long UPDATE_PERIOD = 1000;
    
    private int chanState = 0x00000000;
    private int lastChanState;
    /**
     * Reset in openHdw; simAngle is computed from time elapsed since then.
     */
    private long baseTime = System.currentTimeMillis();
    
    private static class ChanSim { 
        double baseVal;

        public ChanSim() {
        }
    }
    private ChanSim[] simData;
    
    Random RN = new Random(); // for test with random numbers
    private double simAngle;
    private double simAngleStartVal = 0.;
    /**
     * Radians per second, so one full cycle takes about 2π/0.035 ≈ 180 s.
     */
    private double simAngleStep = 0.035;

    private class UpdateState extends TimerTask {

        @Override
        public void run() {
            // Does nothing until the first tick has set running.
            if (! running) return;
            simParmValues();
            if (chanState != lastChanState) {
                lastChanState = chanState;
                tick();
                publishState();
            }
        }
        
    }
    
    @Override
    void addStructure(Properties struct) {
        simData = new ChanSim[nChan];
        for (int k = 0; k < nChan; k++) simData[k] = new ChanSim();
    }

    @Override
    void addDefaultConfiguration(Properties dfltConfig) {
        
    }

    @Override
    void addConfiguration() {
    }

    @Override
    void openHdw() {
        baseTime = System.currentTimeMillis();
        simAngle = simAngleStartVal;
    }

    @Override
    void initHdw() {
        for (int j = 0; j < nChan; j++) {
            Channel chan = chanData[j];
            ChanSim sim = simData[j];
            // With default limits, temperature gets 1.2*40 - 0.2*50 = 38, and voltage gets
            // 0.5*(0.8+1.2) = 1.0, the midpoint of its fault limits.
            if (chan.type == CHAN_TYPE_TEMP)
                sim.baseVal = 1.2*chan.oWarnLimit - 0.2*chan.oFaultLimit;
            else sim.baseVal = 0.5*(chan.uFaultLimit + chan.oFaultLimit);
        }
        new Timer().schedule(new UpdateState(), 0, UPDATE_PERIOD);
    }

    void simParmValues() {
        for (int j = 0; j < nChan; j++) {
            double rn = RN.nextDouble();
            Channel chan = chanData[j];
            ChanSim sim = simData[j];
            switch (chan.type) {
            case CHAN_TYPE_VOLT:
                double s = Math.sin(simAngle);
                // The swing is 1.05 times the distance from base to under-fault, so values pass
                // both fault limits near the peaks. With default voltage limits d ranges ±0.21,
                // giving about 0.79 to 1.21, plus noise of ±2.5% of base.
                double d = s*(chan.uFaultLimit - sim.baseVal)*1.05;
                chan.value = d+sim.baseVal + 0.05*sim.baseVal*(0.5 - rn);
            break;
            case CHAN_TYPE_CURR:
                double c = Math.cos(simAngle);
                d = c*(chan.uFaultLimit - sim.baseVal)*1.05;
                chan.value = d+sim.baseVal + 0.05*sim.baseVal*(0.5 - rn);
            break;
            case CHAN_TYPE_TEMP:
                // Noise of ±0.25 around the base; with defaults that stays well below the
                // over-fault limit of 50.
                chan.value = sim.baseVal + 0.5*(0.5 - rn);
            break;
            }
            setChanStateBit(j);
            double intvl = (System.currentTimeMillis() - baseTime)/1000.;
            // The angle is recomputed after each channel, so later channels in one pass can see a
            // slightly later angle.
            simAngle = simAngleStartVal + simAngleStep*intvl;
        }
    }

    @Override
    void getParmValues() {
        // Values set by simParmValues
    }

    @Override
    void setParmLimits(int id) {
        // Nothing to do
    }
    
    @Override
    void getParmLimits(int id, double[] limits) {
        Channel chan = chanData[id];
        switch (chan.type) {
        case CHAN_TYPE_VOLT:
            // Slots are under-fault, under-warn, over-warn, over-fault, as initConfiguration
            // expects.
            limits[0] = 0.8;
            limits[1] = 0.9;
            limits[2] = 1.1;
            limits[3] = 1.2;
        break;
        case CHAN_TYPE_CURR:
            limits[0] = 8.;
            limits[1] = 9.;
            limits[2] = 11.;
            limits[3] = 12.;
        break;
        case CHAN_TYPE_TEMP:
            limits[0] = 0.;
            limits[1] = 0.;
            limits[2] = 40.;
            limits[3] = 50.;
        break;
        }
    }

    @Override
    int getChanStateBit(int id) {
        return (chanState >> id) & 1;
    }
    
    @Override
    int getChanState() {
        return chanState;
    }
    
    private void setChanStateBit(int id) {
        Channel chan = chanData[id];
        int value = 1;
        // Both fault limits are inclusive; values outside them clear the bit.
        if (chan.value < chan.uFaultLimit || chan.value > chan.oFaultLimit) value = 0;
        if (value != 0) chanState |= (1 << id);
        else chanState &= ~(1 << id);
    }
}
