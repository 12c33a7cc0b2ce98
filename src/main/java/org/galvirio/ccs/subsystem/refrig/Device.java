/*
 * Base for hardware devices that feed monitoring channels. configure binds the device to its
 * RefrigTest and sizes a channel mask. Subclasses supply initialization, channel validation, setup
 * and reads by hardware channel number. Channels register their ids through addChannel, and
 * setOnline uses that mask to mark all of them online or offline at once, closing the device when
 * it goes offline. The periodic device check calls checkOnline, which re-runs initialize only
 * while the device is offline.
 */
package org.galvirio.ccs.subsystem.refrig;

import java.util.BitSet;

import org.galvirio.ccs.framework.ConfigurableComponent;
import org.galvirio.ccs.utilities.logging.Logger;

public abstract class Device extends ConfigurableComponent {

    static final int TYPE_MCC = 0;
    static final int TYPE_WATTS = 1;

    Logger log;
    int type;
    String fullName;
    BitSet chanMask;
    RefrigTest refg;
    boolean inited;
    boolean online;

    void configure(RefrigTest refg) {
        this.refg = refg;
        this.log = refg.getLogger();
        chanMask = new BitSet(refg.getNumChans());
    }

    abstract void initialize();

    abstract int[] checkChannel(String monName, int hwChan, String typeS, String subtypeS) throws Exception;

    void addChannel(int id) {
        chanMask.set(id);
    }

    abstract void initChannel(int hwChan, int type, int subtype);

    abstract double readChannel(int hwChan);

    void checkOnline() {
        
        if (online) {
            return;
        }
        initialize();
    }

    void setOnline(boolean online) {
        
        this.online = online;
        refg.setOnline(chanMask, online);
        if (!online) {
            log.error("Disconnected from " + fullName);
            // online stays false after closing, so the next checkOnline call re-runs initialize.
            close();
        }
    }

    void initSensors() {
        // Visits only the channel ids registered through addChannel.
        for (int id = chanMask.nextSetBit(0); id >= 0; id = chanMask.nextSetBit(id + 1)) {
            MonChannel ch = refg.getChannel(id);
            ch.initSensor();
        }
    }

    void setOutputLines() {
        refg.setOutputLines();
    }

    /**
     * The output-line hooks do nothing by default, and isLineSet reports false unless a subclass
     * overrides it.
     */
    void addLine(int line) {
    }

    abstract void close();

    void checkLine(String monName, int line) throws Exception {
    }

    void setLine(int line, boolean on) {
    }

    boolean isLineSet(int line) {
        return false;
    }

}
