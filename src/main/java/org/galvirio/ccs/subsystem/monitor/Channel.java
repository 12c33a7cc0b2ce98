/*
 * Holds one configured measurement. At configuration it resolves its device, check options and
 * alarms. Each cycle it reads a scaled value, or the difference of two other channels when it
 * belongs to the calculation device, and compares that value against its low and high limits. The
 * result sets this channel's bit in the good-channel mask passed in and raises the pending state
 * of its alarms. The limit setters move the deadband reset points along with the limit and publish
 * the change. A channel whose configuration fails stays invalid and skips every later step.
 */
package org.galvirio.ccs.subsystem.monitor;

import java.util.BitSet;
import java.util.HashMap;
import java.util.Map;

import org.galvirio.ccs.framework.ConfigurableComponent;
import org.galvirio.ccs.framework.annotations.ConfigChanger;
import org.galvirio.ccs.utilities.logging.Logger;

/**
 * Handles readout and limit checking for a single channel.
 * On readSensor the value is read from the device into the value field.
 */
public class Channel extends ConfigurableComponent {

    public static final int TYPE_UNKNOWN = -1;
    public static final int TYPE_TEMP = 0;
    public static final int TYPE_VOLTS = 1;
    public static final int TYPE_POWER = 2;
    public static final int TYPE_SWITCH = 3; 
    public static final int TYPE_DIFF = 4;    

    static final int LIMIT_CHECK_NONE = 0;
    static final int LIMIT_CHECK_FLAG = 1;
    static final int LIMIT_CHECK_ALARM = 2;
    
    /**
     * Keys are upper case and lookups upper-case the configured string, so "alarm" and "ALARM"
     * both match.
     */
    private static final Map<String, Integer> checkMap = new HashMap<>();
    
    static {
        checkMap.put("NONE", LIMIT_CHECK_NONE);
        checkMap.put("FLAG", LIMIT_CHECK_FLAG);
        checkMap.put("ALARM", LIMIT_CHECK_ALARM);
    }

    // Copied from constructor.
    String description;
    String units;
    String devcName;
    int hwChan;
    String typeS;
    String subtypeS;
    double offset;
    double scale;
    String checkLoS;
    String alarmLoS;
    String checkHiS;
    String alarmHiS;
    double limitLo;
    double limitHi;
    
    String name;
    Device devc;
    int type;
    int subtype;
    int checkLo;
    double resetLo;
    Alarm alarmLo;
    int checkHi;
    double resetHi;
    Alarm alarmHi;
    int id;
    boolean valid;
    
    Monitor mon;
    Logger log;
    double value;

    public Channel(String desc, String unit, String devName, int chan, String type, String subtype, double offs, double scal,
            String checkLo, double limLo, double deadbandLo, String alarmLo,
            String checkHi, double limHi, double deadbandHi, String alarmHi) {
        this.description = desc;
        this.units = unit;
        this.devcName = devName;
        this.hwChan = chan;
        this.typeS = type;
        this.subtypeS = subtype;
        this.offset = offs;
        this.scale = scal;
        this.checkLoS = checkLo;
        this.limitLo = limLo;
        // The value must rise back to this point before the low alarm reads GOOD, e.g. limit 10
        // with deadband 2 gives 12; a deadband of zero or less puts the reset on the limit itself.
        resetLo = deadbandLo <= 0. ? limitLo : limitLo + deadbandLo;
        this.alarmLoS = alarmLo;
        this.checkHiS = checkHi;
        this.limitHi = limHi;
        // Mirrors the low side: limit 50 with deadband 5 gives a reset at 45.
        resetHi = deadbandHi <= 0. ? limitHi : limitHi - deadbandHi;
        this.alarmHiS = alarmHi;
    }
 
    void configure(Monitor mon, int id) {
        name = getName();
        this.mon = mon;
        this.id = id;
        log = mon.log;

        // Set to safe values in case config fails.
        checkLo = LIMIT_CHECK_FLAG;
        checkHi = LIMIT_CHECK_FLAG;
        type = TYPE_UNKNOWN;
        subtype = -1;
        
        try {
            if (devcName == null) {
                // A channel with no device name is treated as a calculated channel.
                devcName = Monitor.CALC_DEVICE_NAME;
            }
            devc = mon.getDevice(devcName);
            if (devc == null) {
                // reportError throws, so the catch below is reached with valid still false and the
                // channel is left out of its device's mask.
                mon.reportError(name, "device name", devcName);
            }
            Integer iCheck = checkMap.get(checkLoS.toUpperCase());
            if (iCheck == null) {
                mon.reportError(name, "low check option", checkLoS);
            }
            checkLo = iCheck;
            iCheck = checkMap.get(checkHiS.toUpperCase());
            if (iCheck == null) {
                mon.reportError(name, "high check option", checkHiS);
            }
            checkHi = iCheck;
            if (alarmLoS != null) {
                alarmLo = mon.getAlarm(alarmLoS);
            }
            // An alarm object is required when the check is ALARM, or whenever an alarm name was
            // given but did not resolve.
            if (alarmLo == null && (checkLo == LIMIT_CHECK_ALARM || alarmLoS != null)) {  
                mon.reportError(name, "low alarm name", alarmLoS);
            }
            if (alarmHiS != null) {
                alarmHi = mon.getAlarm(alarmHiS);
            }
            if (alarmHi == null && (checkHi == LIMIT_CHECK_ALARM || alarmHiS != null)) {  
                mon.reportError(name, "high alarm name", alarmHiS);
            }
            int[] types = devc.checkChannel(name, hwChan, typeS, subtypeS);
            type = types[0];
            subtype = types[1];
            // valid is set, and the channel registered with its device, only after every lookup
            // has passed.
            valid = true;
            devc.addChannel(id);
        } catch (Exception ex) {
            // Already handled.
        }
    }
 
    /**
     * Expects a subtype of the form first:second naming two channels, and packs their ids into one
     * int so readSensor can subtract the second from the first.
     */
    void configCalc() {
        // The limit of -1 keeps trailing empty parts, so the count check sees them.
        String[] names = subtypeS.split(":", -1);
        int id0 = 0, id1 = 0;
        try {
            if (names.length != 2 || (id0 = mon.getChannelId(names[0])) < 0 
                    || (id1 = mon.getChannelId(names[1])) < 0) {
                mon.reportError(name, "subtype", subtypeS);
            }
            // The first id goes in the upper 16 bits, e.g. ids 3 and 5 give 0x30005.
            subtype = (id0 << 16) | id1;
        } catch (Exception ex) {
            valid = false;
            // On failure the channel is marked invalid and removed from the device mask, so it is
            // no longer initialized or read.
            devc.dropChannel(id);
        }
    }

    void initSensor() {
        if (!valid) {
            return;
        }
        devc.initChannel(hwChan, type, subtype);
    }
    
    void readSensor() {
        if (!valid) {
            return;
        }
        if (devc != mon.calcDevc) {
            // e.g. raw 2, scale 10 and offset -1 give 19.
            value = offset + scale * devc.readChannel(hwChan, type);
        } else {
            // Unpacks the two ids packed by configCalc and uses the values those channels
            // currently hold.
            value = mon.getChannel(subtype >> 16).value - mon.getChannel(subtype & 0xFFFF).value;            
        }
    }
    
    void checkLimits(BitSet cState) {
        if (!valid) {
            return;
        }
        boolean ok = true;
        if (value < limitLo) {
            if (checkLo != LIMIT_CHECK_NONE) {
                ok = false;
                // FLAG marks the channel bad without touching any alarm.
                if (checkLo == LIMIT_CHECK_ALARM) {
                    alarmLo.updateState(Alarm.STATE_ERROR);
                }
            }
        } else if (value > limitHi) {
            if (checkHi != LIMIT_CHECK_NONE) {
                ok = false;
                if (checkHi == LIMIT_CHECK_ALARM) {
                    alarmHi.updateState(Alarm.STATE_ERROR);
                }
            }
        } else {
            // Within limits but short of the reset point the alarm gets DEADBAND, e.g. limit 10,
            // reset 12, value 11 gives DEADBAND; at 12 or more it gets GOOD.
            if (checkLo == LIMIT_CHECK_ALARM) {
                alarmLo.updateState(value >= resetLo ? Alarm.STATE_GOOD : Alarm.STATE_DEADBAND);
            }
            if (checkHi == LIMIT_CHECK_ALARM) {
                alarmHi.updateState(value <= resetHi ? Alarm.STATE_GOOD : Alarm.STATE_DEADBAND);
            }
        }
        // cState starts empty each cycle, so a channel's bit is set only when it passed.
        if (ok) {
            cState.set(id);
        }
    }

    @ConfigChanger
    public void setLimitLo(double limit) {
        if (!valid || limit == limitLo) {
            return;
        }
        // Moves the reset point by the same amount to keep the deadband width, e.g. limit 10 and
        // reset 12 moved to limit 15 give reset 17.
        resetLo += limit - limitLo;
        limitLo = limit;
        // The change bit stays set until clearLimitChanges and travels in the published
        // MonitorState.
        mon.loLimChange.set(id);
        mon.publishState();
        mon.subsys.publishMetaData(name, "alarmLow", String.valueOf(limit));
    }
    
    @ConfigChanger
    public void setLimitHi(double limit) {
        if (!valid || limit == limitHi) {
            return;
        }
        resetHi += limit - limitHi;
        limitHi = limit;
        mon.hiLimChange.set(id);
        mon.publishState();
        mon.subsys.publishMetaData(name, "alarmHigh", String.valueOf(limit));
    }
    
    public double getValue() {
        return value;
    }

}
