/*
 * Hardware version of PMTest that reads each channel from one rail of a TI UCD90xxx
 * power-management device at a fixed port and address. addStructure maps each channel to a rail
 * from a "rails" list. A timer task started by initHdw polls every channel each second and
 * rebuilds chanState. When the mask changes, the task calls tick, which reads every value again
 * through getParmValues, and then publishState. Default limits are read from the device, while
 * later limit changes live only in the configuration.
 */
package org.galvirio.ccs.subsystems.powermanage;

import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;

import org.galvirio.ccs.drivers.pmcard.PMCardException;
import org.galvirio.ccs.drivers.pmcard.TIUCD90xxx;

/*
 * Hardware version of PM test system.
 * 
 */
public class PMTestHdw extends PMTest {
    private static final int DEV_PORT = 0;
    private static final int DEV_ADDR = 0x65;
    private static final int N_DEV_RAILS = 16;
    /**
     * Poll period of the state timer, in milliseconds.
     */
    private static final int UPDATE_PERIOD = 1000;
    
    private TIUCD90xxx ucd90xxx;
    /**
     * Volatile because the timer thread writes it while other threads read it through getState.
     */
    private volatile int chanState;
    /**
     * Starts at 0, so the first poll that finds any channel within its limits triggers a publish.
     */
    private int lastChanState;
    private double power;
    private boolean ucd90xxxOpened, ucd90xxxInited;
    private ChanHdw[] hdwData;

    private static class ChanHdw { 
        /**
         * -1 when the structure's rail entry is missing or invalid.
         */
        int rail;

        public ChanHdw(int rail) {
            this.rail = rail;
        }
    }
    
    private class UpdateState extends TimerTask {

        @Override
        public void run() {
            // Does nothing until the first tick has set running.
            if (! running) return;
            int state = 0;
            for (int j = 0; j < nChan; j++) {
                double value = 0;
                Channel ch = chanData[j];
                ChanHdw hw = hdwData[j];
                try { value = ucd90xxx.getParmValue(hw.rail, ch.type); }
                catch (PMCardException e) {
                    // Read errors are only logged once initHdw has set ucd90xxxInited, so earlier
                    // polls fail silently.
                    if (ucd90xxxInited)
                        log.error("Error getting value for channel " + String.valueOf(j), e);
                    continue;
                }
                // A failed read leaves the channel bit clear. Both limits are inclusive.
                boolean ok = (value >= ch.uFaultLimit && value <= ch.oFaultLimit);
                if (ok) state |= (1<<j);
            }
            chanState = state;
            // tick and publishState run on the timer thread whenever the mask changes between
            // polls.
            if (chanState != lastChanState) {
                lastChanState = chanState;
                tick();
                publishState();
            }
        }
        
    }
    
    @Override
    void addStructure(Properties struct) {
        // E.g. "rails=3,5" puts channel 0 on rail 3 and channel 1 on rail 5; "0x10" decodes to 16,
        // which is outside 0–15 and becomes -1.
        String[] names = { "rails" };
        hdwData = new ChanHdw[nChan];
        String[][] pValues = new String[names.length][];
        for (int j = 0; j < names.length; j++) {
            String pValue = struct.getProperty(PREFIX+names[j]);
            if (pValue == null) {
                log.error("Hardware structure is missing " + names[j] + " property");
                pValues[j] = new String[nChan];
                for (int k = 0; k < nChan; k++) pValues[j][k] = "-1";
            }
            else pValues[j] = pValue.split(",");
        }
        int[] values = new int[names.length];
        for (int k = 0; k < nChan; k++) {
            Channel channel = chanData[k];
            for (int j = 0; j < names.length; j++) {
                try { 
                    int value = Integer.decode(pValues[j][k]);
                    if (j == 0 && (value < 0 || value >= N_DEV_RAILS)) throw new NumberFormatException();
                    values[j] = value;
                } catch (ArrayIndexOutOfBoundsException e) {
                    log.error("Hardware structure is missing " + names[j] + " value for " + chanData[k].name);
                    values[j] = -1;
                } catch (NumberFormatException e) {
                    log.error("Hardware structure contains invalid " + names[j] + " value for " + chanData[k].name);
                    values[j] = -1;
                }
            }
            hdwData[k] = new ChanHdw(values[0]);
        }
    }

    @Override
    void addDefaultConfiguration(Properties dfltConfig) {
    }

    @Override
    void addConfiguration() {
    }

    @Override
    void openHdw() {
        try { 
            ucd90xxx = new TIUCD90xxx();
            ucd90xxx.open(DEV_PORT,DEV_ADDR);
            // Both flags are set only after their step succeeds, and the logging elsewhere depends
            // on them.
            ucd90xxxOpened = true;
        }
        catch(Exception e) { log.error("Error opening TI UCD90xxx device", e); }
    }

    @Override
    void initHdw() {
        try {
            for (int j = 0; j < nChan; j++) {
            }
            ucd90xxxInited = true;
        }
        catch(Exception e) { log.error("Error initializing TI UCD90xxx device", e); }
        // Scheduled whether or not the device opened, first run at once, then once per
        // UPDATE_PERIOD; new Timer() runs on a non-daemon thread.
        new Timer().schedule(new UpdateState(), 0, UPDATE_PERIOD);
    }

    @Override
    void getParmValues() {
        for (int j = 0; j < nChan; j++) {
            Channel ch = chanData[j];
            ChanHdw hw = hdwData[j];
            try { ch.value = ucd90xxx.getParmValue(hw.rail, ch.type); }
            catch (PMCardException e) {
                if (ucd90xxxInited)
                    log.error("Error getting value for channel " + String.valueOf(j), e);
                // A failed read reports 0 for that channel instead of its previous value.
                ch.value = 0.;
            }
        }
    }

    @Override
    void setParmLimits(int id) {
        // The new limit is not sent to the device; the state poll still compares against the
        // channel's stored limits.
        log.error("setParmLimits: PMCard has no limit writes, so the new limit is kept in the configuration only");
    }
    
    @Override
    void getParmLimits(int id, double[] limits) {
        Channel chan = chanData[id];
        ChanHdw hw = hdwData[id];
        // On failure the array keeps what the caller passed in, which is zeros from
        // initConfiguration.
        try { ucd90xxx.getParmLimits(hw.rail, chan.type, limits); }
        catch (PMCardException e) {
            if (ucd90xxxOpened)
                log.error("Error getting limits for channel " + String.valueOf(id), e);
        }
    }
    
    @Override
    int getChanStateBit(int id) {
        // E.g. a state of 0b101 with id 1 gives 0, and with id 2 gives 1.
        return (chanState >> id) & 1;
    }
    
    @Override
    int getChanState() {
        return chanState;
    }
}
