/*
 * One monitored quantity with low and high limits. configure turns the text check modes, device
 * name and type strings into numeric fields. configDerived links a difference channel to two other
 * channels. readSensor and calcDerived produce the current value, and checkLimits folds that value
 * into the system state bits and a per-channel good mask. The limit setters flag changes in the
 * owner's change masks and republish, while trippedLo and trippedHi persist between checkLimits
 * calls to give load trips hysteresis.
 */
package org.galvirio.ccs.subsystem.refrig;

import java.util.BitSet;
import java.util.HashMap;
import java.util.Map;

import org.galvirio.ccs.framework.ConfigurableComponent;
import org.galvirio.ccs.framework.annotations.ConfigChanger;
import org.galvirio.ccs.utilities.logging.Logger;

public class MonChannel extends ConfigurableComponent {

    static final int TYPE_UNKNOWN = -1;
    static final int TYPE_TEMP = 0;
    static final int TYPE_VOLTS = 1;
    static final int TYPE_POWER = 2;
    static final int TYPE_SWITCH = 3;
    static final int TYPE_DIFF = 4;

    static final int LIMIT_CHECK_NONE = 0;
    static final int LIMIT_CHECK_FLAG = 1;
    static final int LIMIT_CHECK_MAIN_TRIP = 2;
    static final int LIMIT_CHECK_LOAD_TRIP = 3;

    /**
     * Keys are upper case, and configure upper-cases the configured strings before lookup, so
     * "mtrip" maps to LIMIT_CHECK_MAIN_TRIP.
     */
    private static final Map<String, Integer> checkMap = new HashMap<>();
    static {
        checkMap.put("NONE", LIMIT_CHECK_NONE);
        checkMap.put("FLAG", LIMIT_CHECK_FLAG);
        checkMap.put("MTRIP", LIMIT_CHECK_MAIN_TRIP);
        checkMap.put("LTRIP", LIMIT_CHECK_LOAD_TRIP);
    }

    String description;
    String units;
    String loCheckS;
    String hiCheckS;
    double deadbandLo;
    double deadbandHi;
    String devcName;
    int hwChan;
    String typeS;
    String subtypeS;
    int alarm;
    double offset;
    double scale;
    double limitLo;
    double limitHi;
    int loCheck;
    int hiCheck;
    Device devc;
    int type;
    int subtype;
    int id;
    RefrigTest refg;
    Logger log;
    double value;
    boolean trippedLo;
    boolean trippedHi;

    /**
     * Only stores the raw settings; the numeric modes, type and device link are derived later in
     * configure.
     */
    public MonChannel(String desc, String units, String loCheck, double limitLo, double deadbandLo,
                      String hiCheck, double limitHi, double deadbandHi, String devcName,
                      int hwChan, String type, String subtype, int alarm, double offset, double scale) {
        this.description = desc;
        this.units = units;
        this.loCheckS = loCheck;
        this.hiCheckS = hiCheck;
        this.limitLo = limitLo;
        this.deadbandLo = deadbandLo;
        this.limitHi = limitHi;
        this.deadbandHi = deadbandHi;
        this.devcName = devcName;
        this.hwChan = hwChan;
        this.typeS = type;
        this.subtypeS = subtype;
        this.alarm = alarm;
        this.offset = offset;
        this.scale = scale;
    }

    void configure(RefrigTest refg, int id) {
        this.refg = refg;
        this.id = id;
        log = refg.getLogger();
        // These defaults are kept if any validation step throws: both checks FLAG, type unknown,
        // hwChan -1 and alarm -1. Each field is assigned only after its step succeeds, so a
        // failure leaves that step's fields and every later one at these defaults.
        int iLoCheck = LIMIT_CHECK_FLAG;
        int iHiCheck = LIMIT_CHECK_FLAG;
        int iType = TYPE_UNKNOWN;
        int iSubtype = TYPE_UNKNOWN;
        int iChan = -1;
        int iAlarm = -1;
        try {
            // A null mode string throws here, and the catch below absorbs it like any other
            // failure.
            Integer iCheck = checkMap.get(loCheckS.toUpperCase());
            if (iCheck == null) {
                refg.reportError(getName(), "locheck", loCheckS);
            }
            iLoCheck = iCheck;
            iCheck = checkMap.get(hiCheckS.toUpperCase());
            if (iCheck == null) {
                refg.reportError(getName(), "hicheck", hiCheckS);
            }
            iHiCheck = iCheck;
            devc = refg.getDevice(devcName);
            if (devc == null) {
                refg.reportError(getName(), "device", devcName);
            }
            // The device validates hwChan and the type strings and returns the numeric type and
            // subtype.
            int[] types = devc.checkChannel(getName(), hwChan, typeS, subtypeS);
            iChan = hwChan;
            iType = types[0];
            iSubtype = types[1];
            // Registers this id in the device mask so that online changes and sensor setup reach
            // this channel.
            devc.addChannel(id);
            if (!refg.checkAlarm(alarm)) {
                refg.reportError(getName(), "alarm number", alarm);
            }
            iAlarm = alarm;
        } catch (Exception ex) {
        }
        // reportError logs before it throws, and the empty catch only ends this channel's setup,
        // so the caller's loop still configures the remaining channels.
        loCheck = iLoCheck;
        hiCheck = iHiCheck;
        type = iType;
        subtype = iSubtype;
        hwChan = iChan;
        alarm = iAlarm;
    }

    void configDerived() {
        
        // Must run after every channel has been configured, because it looks up other channels by
        // name.
        if (type != TYPE_DIFF) {
            return;
        }
        boolean okay = false;
        // Expects "first:second". The -1 limit keeps trailing empty parts, so "a:" counts as two
        // names and the empty second one must still be found.
        String[] names = subtypeS.split(":", -1);
        if (names.length == 2) {
            int id0 = refg.findChannelId(names[0]);
            int id1 = refg.findChannelId(names[1]);
            if (id0 >= 0 && id1 >= 0) {
                // Packs both ids into one int, the first in the high 16 bits: ids 3 and 5 give
                // 0x30005. Ids must stay below 65536 for the unpacking in calcDerived to hold.
                subtype = (id0 << 16) | id1;
                okay = true;
                BitSet mask = new BitSet();
                mask.set(id);
                // A derived channel has no device to mark it online, so it is marked online here.
                refg.setOnline(mask, true);
            }
        }
        if (!okay) {
            log.error("Invalid subtype (" + subtypeS + ") for " + getName());
            // An unknown type makes calcDerived skip the channel, so its value is never updated.
            type = TYPE_UNKNOWN;
        }
    }
    
    void initSensor() {
        
        if (devc != null) {
            devc.initChannel(hwChan, type, subtype);
        }
    }
   
    void readSensor() {
        
        if (devc != null) {
            // Linear calibration: a raw 2.5 with scale 10 and offset -1 gives 24.0. Without a
            // device, the value stays as last set.
            value = offset + (scale * devc.readChannel(hwChan));
        }
    }
    
    void calcDerived() {
        
        // Must run after every readSensor call in a pass so that both source values are current;
        // readSensors keeps that order.
        if (type != TYPE_DIFF) {
            return;
        }
        // Unpacks the ids from configDerived: subtype 0x30005 gives channel 3's value minus
        // channel 5's.
        value = refg.getChannel(subtype >> 16).value - refg.getChannel(subtype & 0xFFFF).value;
    }

    @ConfigChanger
    public void setLimitLo(double limit) {
        
        // An unchanged value returns early, so nothing is flagged or published. Otherwise the id
        // stays set in loLimChange until saveConfiguration clears it, and the new limit goes out
        // as alarmLow metadata.
        if (limit == limitLo) {
            return;
        }
        this.limitLo = limit;
        refg.loLimChange.set(id);
        refg.publishState();
        refg.getSubsystem().publishMetaData(getName(), "alarmLow", String.valueOf(limit));
    }

    @ConfigChanger
    public void setLimitHi(double limit) {
        
        // Mirrors setLimitLo, flagging hiLimChange and publishing alarmHigh.
        if (limit == limitHi) {
            return;
        }
        this.limitHi = limit;
        refg.hiLimChange.set(id);
        refg.publishState();
        refg.getSubsystem().publishMetaData(getName(), "alarmHigh", String.valueOf(limit));
    }

    // State bits: 2 = main power tripped, 4 = load power on, 8 = load trip enabled
    int checkLimits(int sState, BitSet cState) {
        
        // ok marks the channel as good. It stays false for a violated limit unless that side's
        // mode is NONE, and a FLAG violation changes no state bit, only leaves the channel out of
        // cState.
        boolean ok = false;
        // The low limit is tested first, so when limitLo exceeds limitHi, a value below both takes
        // only the low branch.
        if (value < limitLo) {
            if (loCheck == LIMIT_CHECK_NONE) {
                ok = true;
            } else if (loCheck == LIMIT_CHECK_MAIN_TRIP) {
                sState |= 2;
            } else if (loCheck == LIMIT_CHECK_LOAD_TRIP && (sState & 8) != 0) {
                sState &= ~4;
                trippedLo = true;
            }
        } else if (value > limitHi) {
            if (hiCheck == LIMIT_CHECK_NONE) {
                ok = true;
            } else if (hiCheck == LIMIT_CHECK_MAIN_TRIP) {
                sState |= 2;
            } else if (hiCheck == LIMIT_CHECK_LOAD_TRIP && (sState & 8) != 0) {
                sState &= ~4;
                trippedHi = true;
            }
        } else {
            // Back inside the limits, a tripped side stays tripped and holds load power off until
            // the value clears the limit by its deadband. With limitLo 10 and deadbandLo 2, after
            // a low trip a value of 11 keeps the trip and 12 releases it.
            ok = true;
            if (loCheck == LIMIT_CHECK_LOAD_TRIP) {
                boolean tripped = false;
                // Clearing the load trip enable bit releases any held trip at once.
                if ((sState & 8) != 0 && trippedLo
                        && value < limitLo + deadbandLo) {
                    sState &= ~4;
                    tripped = true;
                }
                trippedLo = tripped;
            }
            if (hiCheck == LIMIT_CHECK_LOAD_TRIP) {
                boolean tripped = false;
                if ((sState & 8) != 0 && trippedHi
                        && value > limitHi - deadbandHi) {
                    sState &= ~4;
                    tripped = true;
                }
                trippedHi = tripped;
            }
        }
        // The channel counts as good even while a deadband hold keeps load power off.
        if (ok) {
            cState.set(id);
        }
        return sState;
    }

}
