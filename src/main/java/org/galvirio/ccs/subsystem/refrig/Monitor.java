/*
 * Timer-driven monitoring loop: start schedules readSensors and then checkLimits once a second,
 * and checkLimits combines every channel's limit result into state and goodChans. Subclasses
 * supply configuration and sensor reading, and onlineChans tracks which channel ids are online.
 */
package org.galvirio.ccs.subsystem.refrig;

import java.util.BitSet;
import java.util.Timer;
import java.util.TimerTask;

public abstract class Monitor {

    static final long UPDATE_PERIOD = 1000;

    int numChans;
    MonChannel[] chanData;
    BitSet loLimChange = new BitSet();
    BitSet hiLimChange = new BitSet();

    BitSet goodChans = new BitSet();
    BitSet onlineChans = new BitSet();
    int state;

    private class UpdateState extends TimerTask {

        @Override
        public void run() {

            readSensors();
            checkLimits();
        }

    }

    public void start() {
        // Runs on a daemon timer, first immediately and then every UPDATE_PERIOD ms, so it does
        // not keep the JVM alive.
        new Timer(true).schedule(new UpdateState(), 0, UPDATE_PERIOD);
    }

    void publishLimits() {
    }

    void checkLimits() {

        // Each pass starts with load power on and the main trip clear, and channels clear bit 4 or
        // set bit 2 as needed.
        int sState = (state | 4) & ~2;
        BitSet chanState = new BitSet(numChans);
        for (MonChannel ch : chanData) {
            sState = ch.checkLimits(sState, chanState);
        }
        // After these two XORs, sState holds the changed bits and state the new value: old 0b0101
        // and new 0b0011 give sState 0b0110 and state 0b0011.
        sState ^= state;
        state ^= sState;
        // The same pattern leaves chanState holding the channels whose good status flipped and
        // goodChans holding the new set.
        chanState.xor(goodChans);
        goodChans.xor(chanState);
        if (!chanState.isEmpty()) {
        }
    }

    int findChannelId(String name) {

        for (MonChannel ch : chanData) {
            if (ch.getName().equals(name)) {
                return ch.id;
            }
        }
        return -1;
    }

    MonChannel getChannel(int id) {
        return chanData[id];
    }

    void setOnline(BitSet mask, boolean online) {

        BitSet prevOnline = (BitSet) onlineChans.clone();
        if (online) {
            onlineChans.or(mask);
        } else {
            onlineChans.andNot(mask);
        }
        if (!onlineChans.equals(prevOnline)) {
        }
    }

    int getNumChans() {
        return numChans;
    }

    void reportError(String cName, String pName, Object pValue) throws Exception {
        throw new Exception();
    }

    abstract void initConfiguration();

    abstract void initSensors();

    abstract void readSensors();
}
