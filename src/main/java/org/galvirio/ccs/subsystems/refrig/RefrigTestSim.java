package org.galvirio.ccs.subsystems.refrig;

/**
 * Implements refrigerator long lines test for simulated hardware.
 */
public class RefrigTestSim extends RefrigTest {
    // Simulation parameters

    private static final float CDT_OVALUE = 110.0f;
    /**
     * Times are in seconds. OVALUE is the value reached with power on, and ambient is the value
     * reached with power off.
     */
    private static final float CDT_OTIME = 120.0f;
    private static final float CDT_RTIME = 1200.0f;
    private static final float CDP_OVALUE = 300.0f;
    private static final float CDP_OTIME = 30.0f;
    private static final float CDP_RTIME = 30.0f;
    private static final float C3T_OVALUE = -120.0f;
    private static final float C3T_OTIME = 3600.0f;
    private static final float C3T_RTIME = 7200.0f;
    private static final float C4T_OVALUE = -120.0f;
    private static final float C4T_OTIME = 3600.0f;
    private static final float C4T_RTIME = 7200.0f;
    private static final float CSP_OVALUE = 10.0f;
    private static final float CSP_OTIME = 30.0f;
    private static final float CSP_RTIME = 30.0f;
    private static final float HLT_OVALUE = -100.0f;
    private static final float HLT_OTIME = 3600.0f;
    private static final float HLT_RTIME = 7200.0f;
    private static final float AMBIENT_TEMP = 20.0f;
    private static final float AMBIENT_PRESS = 30.0f;
    private static final float LOAD_POWER = 90.0f;

    // Channel simulation data
    private static class ChanSim {
        // Operational value

        float operVal;
        // Operational time, s

        float operTime;
        // Relaxation time, s

        float relaxTime;
        // Starting value

        float startVal;
        // Ending value

        float endVal;
        // Value change rate, 1/s

        float rate;

        /**
         * No simData entry exists for the power channel; readSensors only uses simData for MCC
         * channels.
         */
        public ChanSim(float operVal, float operTime, float relaxTime) {
            this.operVal = operVal;
            this.operTime = operTime;
            this.relaxTime = relaxTime;
            startVal = 0.0f;
            endVal = 0.0f;
            rate = 0.0f;
        }
    }
    // State
    private int state = 0;
    // Channel data
    private ChanSim[] simData = new ChanSim[N_CHANS];
    // Base time, ms
    private long baseTime = System.currentTimeMillis();

    public RefrigTestSim() {
        simData[CDT_CHAN_ID] = new ChanSim(CDT_OVALUE, CDT_OTIME, CDT_RTIME);
        simData[CDP_CHAN_ID] = new ChanSim(CDP_OVALUE, CDP_OTIME, CDP_RTIME);
        simData[C3T_CHAN_ID] = new ChanSim(C3T_OVALUE, C3T_OTIME, C3T_RTIME);
        simData[C4T_CHAN_ID] = new ChanSim(C4T_OVALUE, C3T_OTIME, C3T_RTIME);
        simData[CSP_CHAN_ID] = new ChanSim(CSP_OVALUE, CSP_OTIME, CSP_RTIME);
        simData[HLT_CHAN_ID] = new ChanSim(HLT_OVALUE, HLT_OTIME, HLT_RTIME);
    }

    /**
     * Creates all sensor interfaces.
     */
    @Override
    void initSensors() {
        // Start equals end and the rate is 0, so values stay flat until power is first toggled.
        simData[CDT_CHAN_ID].startVal = AMBIENT_TEMP;
        simData[CDT_CHAN_ID].endVal = AMBIENT_TEMP;
        chanData[CDT_CHAN_ID].value = AMBIENT_TEMP;
        simData[C3T_CHAN_ID].startVal = AMBIENT_TEMP;
        simData[C3T_CHAN_ID].endVal = AMBIENT_TEMP;
        chanData[C3T_CHAN_ID].value = AMBIENT_TEMP;
        simData[C4T_CHAN_ID].startVal = AMBIENT_TEMP;
        simData[C4T_CHAN_ID].endVal = AMBIENT_TEMP;
        chanData[C4T_CHAN_ID].value = AMBIENT_TEMP;
        simData[HLT_CHAN_ID].startVal = AMBIENT_TEMP;
        simData[HLT_CHAN_ID].endVal = AMBIENT_TEMP;
        chanData[HLT_CHAN_ID].value = AMBIENT_TEMP;
        simData[CDP_CHAN_ID].startVal = AMBIENT_PRESS;
        simData[CDP_CHAN_ID].endVal = AMBIENT_PRESS;
        chanData[CDP_CHAN_ID].value = AMBIENT_PRESS;
        simData[CSP_CHAN_ID].startVal = AMBIENT_PRESS;
        simData[CSP_CHAN_ID].endVal = AMBIENT_PRESS;
        chanData[CSP_CHAN_ID].value = AMBIENT_PRESS;
    }

    /**
     * Read sensor values.
     */
    @Override
    void readSensors() {
        // Update time stamps. All data uses the same time stamp
        // because it is generated all together
        powerTS = mccTS = System.currentTimeMillis();
        // Get measurements
        for (int j = 0; j < N_CHANS; j++) {
            Channel chan = chanData[j];
            float value;
            if (chan.type == CHAN_TYPE_MCC) {
                // USB-TC-AI channel
                float intvl = (float) ((System.currentTimeMillis() - baseTime) / 1e3);
                ChanSim sim = simData[j];
                // Linear ramp from the moment enable last changed, clamped at endVal. A rate of 0
                // takes the else branch and stays at startVal.
                value = sim.startVal + sim.rate * intvl;
                if (sim.rate < 0) {
                    if (value < sim.endVal) {
                        value = sim.endVal;
                    }
                } else {
                    if (value > sim.endVal) {
                        value = sim.endVal;
                    }
                }
            } else {
                // Power meter channel
                value = ((state >> LOAD_STATE_BIT) & (state >> ENABLE_STATE_BIT) & 1) != 0 ? LOAD_POWER : 0;
            }
            // Round value to a hundredth
            chan.value = Math.signum(value) * (float) (Math.floor(100.0 * Math.abs(value) + 0.5) / 100.0);
            // Configure the channel alarm
            configAlarm(j);
        }
    }

    /**
     * Configures a single alarm.
     *
     * @param id channel ID
     */
    @Override
    void configAlarm(int id) {
        // Get channel data
        Channel chan = chanData[id];
        // Only USB-TC-AI channels can be handled
        if (chan.type != CHAN_TYPE_MCC) {
            return;
        }
        // Alarm bit value (0 when a limit is exceeded)
        int value = 1;
        // Is low limit on?
        if (chan.checkLo) {
            // Yes, alarm triggers below it
            if (chan.value < chan.limitLo) {
                value = 0;
            }
        }
        // Is high limit on?
        if (chan.checkHi) {
            // Yes, alarm triggers above it
            if (chan.value > chan.limitHi) {
                value = 0;
            }
        }
        // Set alarm state
        setStateBit(chan.stateBitNum, value);
    }

    /**
     * Sets state of a single alarm bit.
     *
     * @param bit bit number
     * @param value bit value
     */
    @Override
    void setStateBit(int bit, int value) {
        // Update bit
        if (value != 0) {
            state |= (1 << bit);
        } else {
            state &= ~(1 << bit);
        }
        // Is this the enable bit?
        if (bit == ENABLE_STATE_BIT) {
            // This is: adjust rate of change of each channel
            baseTime = System.currentTimeMillis();
            for (int j = 0; j < N_CHANS; j++) {
                Channel chan = chanData[j];
                if (chan.type == CHAN_TYPE_MCC) {
                    ChanSim sim = simData[j];
                    float relaxVal = chan.isTemp ? AMBIENT_TEMP : AMBIENT_PRESS;
                    // Set rate of change
                    sim.startVal = chan.value;
                    if (value != 0) {
                        // Power is on: go to the operational state value
                        sim.endVal = sim.operVal;
                        // The rate spans the full ambient-to-operational range, e.g. discharge
                        // temperature (110-20)/120 = 0.75/s, reaching 110 after 120 s.
                        sim.rate = (sim.endVal - relaxVal) / sim.operTime;
                    } else {
                        // Power is off: go to the relaxation state value
                        sim.endVal = relaxVal;
                        // The rate is fixed by the full span even when starting midway. For
                        // example, (20-110)/1200 = -0.075/s, so from 65 it reaches 20 in 600 s.
                        sim.rate = (sim.endVal - sim.operVal) / sim.relaxTime;
                    }
                }
            }
        }
    }

    /**
     * Get state of a single alarm bit.
     *
     * @param bit bit number
     */
    @Override
    int getStateBit(int bit) {
        return (state >> bit) & 1;
    }

    /**
     * Gets whole alarm state word
     *
     * @return state word
     */
    @Override
    int getStateWord() {
        return state;
    }
}
