package org.galvirio.ccs.monitor;

import java.lang.reflect.Field;
import java.util.Locale;
import java.util.Map;

import org.galvirio.ccs.bus.data.Measurement;
import org.galvirio.ccs.command.annotations.Command;
import org.galvirio.ccs.commons.annotations.ConfigurationParameter;
import org.galvirio.ccs.commons.annotations.LookupName;
import org.galvirio.ccs.commons.annotations.LookupPath;
import org.galvirio.ccs.config.ConfigurationBulkChangeHandler;
import org.galvirio.ccs.framework.HasLifecycle;
import org.galvirio.ccs.utilities.taitime.CCSTimeStamp;

/**
 * A reading of a {@link Device}, its parent in the description. The monitor reads it at each
 * update period: value = offset + scale * reading. It then checks it against its limits: past
 * {@code limitLo} or {@code limitHi} the channel is in alarm, within {@code dbandLo} or
 * {@code dbandHi} inside them in warning. With the check {@code ALARM} (the default) each side
 * drives an alarm, named by {@code alarmLo}/{@code alarmHi} (by default the channel's path and
 * {@code /low} or {@code /high}); {@code FLAG} only marks the channel bad, {@code NONE} ignores
 * the limit. The alarm's event parameter ({@code alarmLoParm}/{@code alarmHiParm}, -1 for none)
 * is what the monitor's alarm handler gets.
 */
public class Channel implements HasLifecycle, ConfigurationBulkChangeHandler {

    static final int CHECK_NONE = 0, CHECK_FLAG = 1, CHECK_ALARM = 2;

    @LookupName
    private String channelName;
    @LookupPath
    private String channelPath;

    @ConfigurationParameter(isFinal = true, description = "What the channel measures")
    protected volatile String description = "";
    @ConfigurationParameter(isFinal = true, description = "Units of the value")
    protected volatile String units = "";
    @ConfigurationParameter(isFinal = true, description = "Hardware channel number in the device")
    protected volatile int hwChan;
    @ConfigurationParameter(name = "type", isFinal = true, description = "Channel type, as the device knows it")
    protected volatile String typeStr = "";
    @ConfigurationParameter(name = "subtype", isFinal = true, description = "Channel subtype, as the device knows it")
    protected volatile String subTypeStr = "";
    @ConfigurationParameter(category = "Limits", description = "Added to the scaled reading")
    protected volatile double offset = 0;
    @ConfigurationParameter(category = "Limits", description = "Factor of the reading")
    protected volatile double scale = 1;
    @ConfigurationParameter(category = "Limits", description = "Low alarm limit")
    protected volatile double limitLo = Double.NEGATIVE_INFINITY;
    @ConfigurationParameter(category = "Limits", description = "High alarm limit")
    protected volatile double limitHi = Double.POSITIVE_INFINITY;
    @ConfigurationParameter(category = "Limits", description = "Warning band above the low limit")
    protected volatile double dbandLo = 0;
    @ConfigurationParameter(category = "Limits", description = "Warning band below the high limit")
    protected volatile double dbandHi = 0;
    @ConfigurationParameter(isFinal = true, description = "Low limit check: NONE, FLAG or ALARM")
    protected volatile String checkLo = "ALARM";
    @ConfigurationParameter(isFinal = true, description = "High limit check: NONE, FLAG or ALARM")
    protected volatile String checkHi = "ALARM";
    @ConfigurationParameter(isFinal = true, description = "Name of the low alarm")
    protected volatile String alarmLo;
    @ConfigurationParameter(isFinal = true, description = "Name of the high alarm")
    protected volatile String alarmHi;
    @ConfigurationParameter(isFinal = true, description = "Event parameter of the low alarm")
    protected volatile int alarmLoParm = -1;
    @ConfigurationParameter(isFinal = true, description = "Event parameter of the high alarm")
    protected volatile int alarmHiParm = -1;

    private Monitor mon;
    private Device devc;
    private int id = -1;
    private int type;
    private int subtype;
    private volatile boolean valid;
    private volatile boolean good = true;
    private Monitor.Alarm loAlarm, hiAlarm;
    private volatile double value = Double.NaN;
    private volatile Measurement lastMeasurement = new Measurement(Double.NaN, null);

    /** Called by the monitor when the agent initializes; checks the channel with its device. */
    void configure(Monitor mon, int id, Device devc) {
        this.mon = mon;
        this.id = id;
        this.devc = devc;
        try {
            int[] types = devc == null ? new int[2] : devc.checkChannel(this);
            type = types[0];
            subtype = types[1];
            int cLo = check(checkLo, "checkLo"), cHi = check(checkHi, "checkHi");
            loAlarm = cLo == CHECK_ALARM ? mon.alarm(alarmLo != null ? alarmLo : getPath() + "/low", alarmLoParm) : null;
            hiAlarm = cHi == CHECK_ALARM ? mon.alarm(alarmHi != null ? alarmHi : getPath() + "/high", alarmHiParm) : null;
            valid = true;
            if (devc != null) {
                devc.addChannel(this);
            }
        } catch (Exception x) {
            mon.getLogger().error("Channel " + getPath() + " is not monitored: " + x.getMessage());
        }
    }

    private int check(String s, String what) throws Exception {
        switch (s == null ? "" : s.toUpperCase(Locale.ROOT)) {
            case "NONE": return CHECK_NONE;
            case "FLAG": return CHECK_FLAG;
            case "ALARM": return CHECK_ALARM;
            default:
                MonitorLogUtils.reportError(mon.getLogger(), getPath(), what, s);
                return CHECK_NONE;
        }
    }

    /** Reads the channel from its device; NaN while the device is offline. */
    void readSensor() {
        double v = devc != null && devc.isOnline() ? offset + scale * devc.readChannel(this) : Double.NaN;
        setValue(v);
    }

    void setValue(double v) {
        value = v;
        lastMeasurement = new Measurement(v, CCSTimeStamp.currentTime());
    }

    /** Checks the value against the limits and passes each side's state to its alarm. */
    void checkLimits() {
        double v = value, lo = limitLo, hi = limitHi;
        int cLo = checkOf(checkLo), cHi = checkOf(checkHi);
        int loState = v < lo ? Monitor.Alarm.ALARM : v < lo + dbandLo ? Monitor.Alarm.WARNING : Monitor.Alarm.GOOD;
        int hiState = v > hi ? Monitor.Alarm.ALARM : v > hi - dbandHi ? Monitor.Alarm.WARNING : Monitor.Alarm.GOOD;
        good = !(cLo != CHECK_NONE && loState == Monitor.Alarm.ALARM) && !(cHi != CHECK_NONE && hiState == Monitor.Alarm.ALARM);
        if (loAlarm != null) {
            loAlarm.update(loState, getPath() + " = " + v + " (low limit " + lo + ")");
        }
        if (hiAlarm != null) {
            hiAlarm.update(hiState, getPath() + " = " + v + " (high limit " + hi + ")");
        }
    }

    private static int checkOf(String s) {
        String u = s == null ? "" : s.toUpperCase(Locale.ROOT);
        return u.equals("NONE") ? CHECK_NONE : u.equals("FLAG") ? CHECK_FLAG : CHECK_ALARM;
    }

    @Command(type = Command.CommandType.QUERY, description = "The channel's last value")
    public double getValue() {
        return value;
    }

    public Measurement getLastMeasurement() {
        return lastMeasurement;
    }

    public String getName() {
        return channelName;
    }

    public String getPath() {
        return channelPath;
    }

    public String getDescription() {
        return description;
    }

    public String getUnits() {
        return units;
    }

    public int getHwChan() {
        return hwChan;
    }

    /** The type as the device numbered it. */
    public int getType() {
        return type;
    }

    public int getSubType() {
        return subtype;
    }

    public String getTypeStr() {
        return typeStr;
    }

    public String getSubTypeStr() {
        return subTypeStr;
    }

    public double getLimitLo() {
        return limitLo;
    }

    public double getLimitHi() {
        return limitHi;
    }

    public double getDbandLo() {
        return dbandLo;
    }

    public double getDbandHi() {
        return dbandHi;
    }

    public Device getDevice() {
        return devc;
    }

    /** The id the monitor gave the channel. */
    public int getId() {
        return id;
    }

    /** Whether the channel passed its configuration check and is read. */
    public boolean isValid() {
        return valid;
    }

    void setValid(boolean valid) {
        this.valid = valid;
    }

    /** False while the value is past a checked limit. */
    public boolean isGood() {
        return good;
    }

    /** Applies the changes to the parameters this class declares; subclasses take their own. */
    @Override
    public void setParameterBulk(Map<String, Object> changes) {
        for (Field f : Channel.class.getDeclaredFields()) {
            ConfigurationParameter cp = f.getAnnotation(ConfigurationParameter.class);
            String key = cp == null ? null : cp.name().isEmpty() ? f.getName() : cp.name();
            if (key != null && changes.containsKey(key)) {
                try {
                    f.set(this, changes.get(key));
                } catch (IllegalAccessException x) {
                    throw new IllegalStateException(x);
                }
            }
        }
    }

    @Override
    public String toString() {
        return getPath() + " = " + value;
    }
}
