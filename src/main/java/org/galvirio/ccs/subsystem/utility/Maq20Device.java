/*
 * Parses a list of module specifications for a networked Maq20 data acquisition system, connects
 * to it over Modbus and serves monitor channels from its analog and discrete modules. initDevice
 * turns each configured string into a ModuleData. initialize then resolves each serial number to a
 * module id, checks the module type and builds the driver objects for it. checkChannel validates a
 * channel and packs the module index, channel kind and function slot into one int. initChannel and
 * readChannel unpack that int to reach the right ModuleData and driver call. Child controls get
 * module state through getModuleData and are initialized while discrete modules are being set up.
 */
package org.galvirio.ccs.subsystem.utility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.galvirio.ccs.commons.annotations.LookupField;
import org.galvirio.ccs.drivers.commons.DriverException;
import org.galvirio.ccs.drivers.dataforth.Maq20;
import org.galvirio.ccs.drivers.dataforth.Maq20Analog;
import org.galvirio.ccs.drivers.dataforth.Maq20AnalogOut;
import org.galvirio.ccs.drivers.dataforth.Maq20Discrete;
import org.galvirio.ccs.drivers.dataforth.Maq20DiscreteFreq;
import org.galvirio.ccs.drivers.dataforth.Maq20DiscretePWM;
import org.galvirio.ccs.drivers.dataforth.Maq20DiscretePulse;
import org.galvirio.ccs.drivers.modbus.Modbus;
import org.galvirio.ccs.monitor.Device;
import org.galvirio.ccs.monitor.MonitorLogUtils;
import org.galvirio.ccs.utilities.logging.Logger;

@SuppressWarnings("unused")
public class Maq20Device extends Device {

    /**
     * Channels per module type; checkChannel uses these as the upper bound for hwChan.
     */
    public static final int NUM_CHAN_TC = 8;
    public static final int NUM_CHAN_RTD = 6;
    public static final int NUM_CHAN_IVS = 16;
    public static final int NUM_CHAN_IVD = 8;
    public static final int NUM_CHAN_IVO = 8;
    public static final int NUM_CHAN_DIOL = 5;
    public static final int NUM_CHAN_DIOH = 4;
    public static final int NUM_CHAN_PULSE = 3;
    public static final int NUM_CHAN_PWM = 3;
    public static final int NUM_CHAN_FREQ = 1;
    /**
     * hwChan numbers of the three values read from a pulse function channel.
     */
    public static final int CHAN_FREQUENCY = 0;
    public static final int CHAN_PULSE_COUNT = 1;
    public static final int CHAN_PULSE_RPM = 2;
    /**
     * hwChan numbers of the three values read from a PWM function channel.
     */
    public static final int CHAN_PWM_PERIOD = 0;
    public static final int CHAN_PWM_LOW1 = 1;
    public static final int CHAN_PWM_LOW2 = 2;
    /**
     * Codes stored in ModuleData.discFunc for each of a discrete module's two function slots; NONE
     * leaves a slot unusable as a channel.
     */
    private static final int DISC_FUNC_NONE = -1;
    private static final int DISC_FUNC_PULSE = 0;
    private static final int DISC_FUNC_PWM = 1;
    private static final int DISC_FUNC_FREQ = 2;
    /**
     * Channel kinds packed into bits 8 to 15 of the type value returned by checkChannel.
     */
    private static final int CHAN_TYPE_ANALOG = 0;
    private static final int CHAN_TYPE_DISC_IN = 1;
    private static final int CHAN_TYPE_DISC_OUT = 2;
    private static final int CHAN_TYPE_DISC_PULSE = 3;
    private static final int CHAN_TYPE_DISC_PWM = 4;
    private static final int CHAN_TYPE_DISC_FREQ = 5;

    /**
     * Implemented by child controls that drive a discrete function; initialize is called once the
     * discrete driver objects of a module exist.
     */
    interface Maq20DiscControl {

        void initialize() throws DriverException;
    }

    /**
     * Static description of one module type: its driver type, the op type the driver reports for
     * it, its channel count and the map from range names to range codes.
     */
    static class ModuleDef {

        final Maq20.ModuleType type;
        final int opType;
        final int numChan;
        final Map rangeMap;
        /**
         * Position of the type in typeList, assigned as the list grows.
         */
        final int index;

        ModuleDef(Maq20.ModuleType type, int numChan, Map rangeMap, int index) {
            this.type = type;
            this.opType = Maq20.getModuleOpType(type);
            this.numChan = numChan;
            this.rangeMap = rangeMap;
            this.index = index;
        }
    }

    /**
     * Per configured module state: the serial number, the module id resolved at connection time
     * (zero or less when not usable), the functions chosen for the two discrete slots and the
     * driver objects for its kind.
     */
    static class ModuleData {

        String serial;
        int modId;
        int[] discFunc = new int[2];
        ModuleDef modDef;
        Maq20Analog maqAna;
        Maq20AnalogOut maqAnaOut;
        Maq20Discrete maqDisc;
        Maq20DiscreteFreq maqDiscFreq;
        Maq20DiscretePulse maqDiscPulse;
        Maq20DiscretePWM maqDiscPWM;
    }
    /**
     * Maps a function name from a module specification to a DISC_FUNC code.
     */
    private static final Map<String, Integer> discFuncMap;

    /**
     * Range-name maps, keyed in upper case; the value is the range code passed to setRange.
     * Discrete types share the empty dummy map since they take no range.
     */
    private static final Map<String, Integer> dummyRangeMap;
    private static final Map<String, Integer> ttcRangeMap;
    private static final Map<String, Integer> jtcRangeMap;
    private static final Map<String, Integer> ktcRangeMap;
    private static final Map<String, Integer> rstcRangeMap;
    private static final Map<String, Integer> rtdRangeMap;
    private static final Map<String, Integer> voltRangeMap;
    private static final Map<String, Integer> mvoltRangeMap;
    private static final Map<String, Integer> ampRangeMap;
    private static final Map<String, Integer> voutRangeMap;
    /**
     * Keyed by the ModuleType name, so a module specification must use that name, in any letter
     * case.
     */
    private static final Map<String, ModuleDef> typeMap;
    /**
     * Module types in the order they were registered; each ModuleDef.index is its position here.
     */
    private static final List<Maq20.ModuleType> typeList;

    static {
        discFuncMap = new HashMap<>();
        discFuncMap.put("", DISC_FUNC_NONE);
        discFuncMap.put("PULSE", DISC_FUNC_PULSE);
        discFuncMap.put("PWM", DISC_FUNC_PWM);
        discFuncMap.put("FREQ", DISC_FUNC_FREQ);
        dummyRangeMap = new HashMap<>();
        ttcRangeMap = new HashMap<>();
        ttcRangeMap.put("T400", 0);
        ttcRangeMap.put("T220", 1);
        jtcRangeMap = new HashMap<>();
        jtcRangeMap.put("J760", 0);
        jtcRangeMap.put("J393", 1);
        jtcRangeMap.put("J199", 2);
        ktcRangeMap = new HashMap<>();
        ktcRangeMap.put("K1350", 0);
        ktcRangeMap.put("K651", 1);
        ktcRangeMap.put("K332", 2);
        rstcRangeMap = new HashMap<>();
        rstcRangeMap.put("R1750", 0);
        rstcRangeMap.put("R990", 1);
        rstcRangeMap.put("S1750", 2);
        rstcRangeMap.put("S970", 3);
        rtdRangeMap = new HashMap<>();
        rtdRangeMap.put("R850", 0);
        rtdRangeMap.put("R200", 1);
        rtdRangeMap.put("R100", 2);
        voltRangeMap = new HashMap<>();
        voltRangeMap.put("V60", 0);
        voltRangeMap.put("V40", 1);
        voltRangeMap.put("V20", 2);
        voltRangeMap.put("V10", 3);
        voltRangeMap.put("V5", 4);
        mvoltRangeMap = new HashMap<>();
        mvoltRangeMap.put("V2", 0);
        mvoltRangeMap.put("V1", 1);
        mvoltRangeMap.put("MV250", 2);
        mvoltRangeMap.put("MV100", 3);
        mvoltRangeMap.put("MV50", 4);
        ampRangeMap = new HashMap<>();
        ampRangeMap.put("MA0_20", 0);
        ampRangeMap.put("MA4_20", 1);
        voutRangeMap = new HashMap<>();
        voutRangeMap.put("VPM10", 0);
        voutRangeMap.put("VPM5", 1);
        voutRangeMap.put("VPM2", 2);
        voutRangeMap.put("VP10", 3);
        voutRangeMap.put("VP5", 4);
        voutRangeMap.put("VP2", 5);
        typeMap = new HashMap<>();
        typeList = new ArrayList<>();
        Maq20.ModuleType type;
        type = Maq20.ModuleType.JTC;
        typeMap.put(type.name(), new ModuleDef(type, NUM_CHAN_TC, jtcRangeMap, typeList.size()));
        typeList.add(type);
        type = Maq20.ModuleType.KTC;
        typeMap.put(type.name(), new ModuleDef(type, NUM_CHAN_TC, ktcRangeMap, typeList.size()));
        typeList.add(type);
        type = Maq20.ModuleType.TTC;
        typeMap.put(type.name(), new ModuleDef(type, NUM_CHAN_TC, ttcRangeMap, typeList.size()));
        typeList.add(type);
        type = Maq20.ModuleType.RSTC;
        typeMap.put(type.name(), new ModuleDef(type, NUM_CHAN_TC, rstcRangeMap, typeList.size()));
        typeList.add(type);
        type = Maq20.ModuleType.RTD;
        typeMap.put(type.name(), new ModuleDef(type, NUM_CHAN_RTD, rtdRangeMap, typeList.size()));
        typeList.add(type);
        type = Maq20.ModuleType.VD;
        typeMap.put(type.name(), new ModuleDef(type, NUM_CHAN_IVD, voltRangeMap, typeList.size()));
        typeList.add(type);
        type = Maq20.ModuleType.VS;
        typeMap.put(type.name(), new ModuleDef(type, NUM_CHAN_IVS, voltRangeMap, typeList.size()));
        typeList.add(type);
        type = Maq20.ModuleType.VO;
        typeMap.put(type.name(), new ModuleDef(type, NUM_CHAN_IVO, voutRangeMap, typeList.size()));
        typeList.add(type);
        type = Maq20.ModuleType.MVD;
        typeMap.put(type.name(), new ModuleDef(type, NUM_CHAN_IVD, mvoltRangeMap, typeList.size()));
        typeList.add(type);
        type = Maq20.ModuleType.ID;
        typeMap.put(type.name(), new ModuleDef(type, NUM_CHAN_IVD, ampRangeMap, typeList.size()));
        typeList.add(type);
        type = Maq20.ModuleType.IS;
        typeMap.put(type.name(), new ModuleDef(type, NUM_CHAN_IVS, ampRangeMap, typeList.size()));
        typeList.add(type);
        type = Maq20.ModuleType.IO;
        typeMap.put(type.name(), new ModuleDef(type, NUM_CHAN_IVO, ampRangeMap, typeList.size()));
        typeList.add(type);
        type = Maq20.ModuleType.DIOH;
        typeMap.put(type.name(), new ModuleDef(type, NUM_CHAN_DIOH, dummyRangeMap, typeList.size()));
        typeList.add(type);
        type = Maq20.ModuleType.DIOL;
        typeMap.put(type.name(), new ModuleDef(type, NUM_CHAN_DIOL, dummyRangeMap, typeList.size()));
        typeList.add(type);
    }
    // Configuration parameters
    private String node;
    /**
     * Each entry is TYPE:serial, and discrete types may add up to two function names for slots 0
     * and 1.
     */
    private String[] modules;
    /**
     * Filled by the framework lookup with child controls; all of them are initialized whenever a
     * discrete module is set up.
     */
    @LookupField(strategy = LookupField.Strategy.CHILDREN)
    protected final Map<String, Maq20DiscControl> controlMap = new HashMap<>();
    // Internal variables
    private final Logger sLog = Logger.getLogger(getClass().getPackage().getName());
    /**
     * One driver connection shared by every module's driver objects and, through ModuleData, by
     * the child controls.
     */
    private final Maq20 maq = new Maq20();
    /**
     * Same order as modules; an entry stays null when its specification was rejected.
     */
    private ModuleData[] modData;

    /**
     * Builds modData from the configuration without any hardware access, reporting each malformed
     * entry as a configuration error and leaving its slot null.
     */
    @Override
    protected void initDevice() {
        if (node == null) {
            MonitorLogUtils.reportConfigError(sLog, name, "node", "is missing");
        }
        if (modules == null) {
            MonitorLogUtils.reportConfigError(sLog, name, "modules", "is missing");
        }
        modData = new ModuleData[modules.length];
        for (int j = 0; j < modules.length; ++j) {
            ModuleData mData = null;
            // Example: "DIOL:12345:PWM" gives three words, so slot 0 becomes PWM and slot 1 keeps
            // NONE.
            String[] words = modules[j].split(":");
            // Fewer than two words lacks a serial number; more than four leaves more functions
            // than the two slots.
            if (words.length >= 2 && words.length <= 4) {
                ModuleDef mDef = typeMap.get(words[0].toUpperCase());
                if (mDef != null) {
                    mData = new ModuleData();
                    mData.serial = words[1];
                    mData.modDef = mDef;
                    // Discrete modules: optional function names for the two function slots
                    if (mDef.opType == 2) {
                        mData.discFunc[0] = DISC_FUNC_NONE;
                        mData.discFunc[1] = DISC_FUNC_NONE;
                        // Each function word is trimmed and upper-cased; one unknown name rejects
                        // the whole entry.
                        for (int k = 0; k < words.length - 2; ++k) {
                            Integer func = discFuncMap.get(words[k + 2].trim().toUpperCase());
                            if (func == null) {
                                mData = null;
                                break;
                            }
                            mData.discFunc[k] = func;
                        }
                    } else {
                        // Analog modules take no function words, so any extra word rejects the
                        // entry.
                        if (words.length != 2) {
                            mData = null;
                        }
                    }
                }
            }
            if (mData != null) {
                modData[j] = mData;
            } else {
                MonitorLogUtils.reportConfigError(sLog, name, "modules", "has invalid item (" + modules[j] + ")");
            }
        }
        fullName = "Maq20 system (" + node + ")";
    }

    /**
     * Opens the Modbus network connection, binds each configured module to the hardware and then
     * brings the channels up. Any DriverException, including one thrown by a child control, closes
     * the connection, so nothing is marked online.
     */
    @Override
    protected void initialize() {
        try {
            maq.open(Modbus.ConnType.NET, node);
            for (ModuleData mData : modData) {
                if (mData != null) {
                    // A non-positive id means no module with this serial number was found; its
                    // channels are later dropped by initChannel.
                    mData.modId = maq.getModuleId(mData.serial);
                    if (mData.modId <= 0) {
                        log.error("Serial number not found (" + mData.serial + ")");
                    } else {
                        Maq20.ModuleType type = maq.getModuleType(mData.modId);
                        // A type mismatch sets modId to -1, so initChannel treats the module as
                        // failed.
                        if (type != mData.modDef.type) {
                            log.error("Module with serial number " + mData.serial + " has the wrong type (" + type + ")");
                            mData.modId = -1;
                        } else {
                            switch (mData.modDef.opType) {
                                case 0:
                                    mData.maqAna = new Maq20Analog(maq, mData.modId);
                                    break;
                                case 1:
                                    // The output driver is also stored as maqAna, so analog reads,
                                    // enable and setRange work on output modules too.
                                    mData.maqAna = mData.maqAnaOut = new Maq20AnalogOut(maq, mData.modId);
                                    break;
                                case 2:
                                    mData.maqDisc = new Maq20Discrete(maq, mData.modId);
                                    mData.maqDiscPulse = new Maq20DiscretePulse(maq, mData.modId);
                                    mData.maqDiscPWM = new Maq20DiscretePWM(maq, mData.modId);
                                    mData.maqDiscFreq = new Maq20DiscreteFreq(maq, mData.modId);
                                    // Runs once for each discrete module found, so with several
                                    // discrete modules every control is initialized more than
                                    // once.
                                    for (Maq20DiscControl ctrl : controlMap.values()) {
                                        ctrl.initialize();
                                    }

                                    break;
                            }
                        }
                    }
                }
            }
            // Only reached when every driver call succeeded; sensors and output lines are set up
            // after the modules are bound, because initChannel needs modId and the driver objects.
            setOnline(true);
            initSensors();
            setOutputLines();
            log.info("Connected to " + fullName);
        } catch (DriverException e) {
            // The error is logged only before the first attempt has finished, so repeated
            // reconnect failures are not logged again.
            if (!inited) {
                log.error("Error connecting to " + fullName + ": " + e);
            }
            close();
        }
        inited = true;
    }

    /**
     * Errors while closing are ignored, since close is also the cleanup path after a failed
     * connection.
     */
    @Override
    protected void close() {
        try {
            maq.close();
        } catch (DriverException e) {
        }
    }

    /**
     * Checks a channel definition against modData and returns the packed type and the range code.
     * Example: VD module at index 2, subtype "v10", hwChan 5 gives voltRangeMap code 3 and returns
     * {0 << 16 | 0 << 8 | 2, 3} = {2, 3}.
     */
    @Override
    protected int[] checkChannel(String name, int hwChan, String type, String subtype) throws Exception {
        int modIx = 0;
        int chanType = -1;
        int funcIx = 0;
        Integer iRange = 0;
        ModuleData mData = null;
        try {
            // type is the module index; Integer.decode also accepts hex such as "0x2". A
            // non-number or an out-of-range index leaves mData null, so chanType stays -1 and a
            // type error is reported.
            modIx = Integer.decode(type);
            if (modIx >= 0 && modIx < modData.length) {
                mData = modData[modIx];
            }
        } catch (NumberFormatException e) {
        }
        if (mData != null) {
            boolean subtypeOK = true;
            // Function channels replace this bound with the count of values that their function
            // provides.
            int numChan = mData.modDef.numChan;
            if (mData.modDef.opType == 2) {
                if (subtype.isEmpty()) {
                    chanType = CHAN_TYPE_DISC_IN;
                } else if (subtype.toUpperCase().equals("OUT")) {
                    chanType = CHAN_TYPE_DISC_OUT;
                } else {
                    // Only "0" or "1" selects a function slot; a slot configured as NONE matches
                    // no branch, so chanType stays -1 and the type is reported as invalid.
                    funcIx = subtype.equals("0") ? 0 : subtype.equals("1") ? 1 : -1;
                    if (funcIx >= 0) {
                        int discFunc = mData.discFunc[funcIx];
                        if (discFunc == DISC_FUNC_PULSE) {
                            chanType = CHAN_TYPE_DISC_PULSE;
                            numChan = NUM_CHAN_PULSE;
                        } else if (discFunc == DISC_FUNC_PWM) {
                            chanType = CHAN_TYPE_DISC_PWM;
                            numChan = NUM_CHAN_PWM;
                        } else if (discFunc == DISC_FUNC_FREQ) {
                            chanType = CHAN_TYPE_DISC_FREQ;
                            numChan = NUM_CHAN_FREQ;
                        }
                    } else {
                        subtypeOK = false;
                    }
                }
            } else {
                // With no range given, iRange keeps its initial 0, the first code in each range
                // map.
                if (subtype == null || subtype.isEmpty()) {
                    sLog.info("No subtype (range) specified for " + name + ": using default");
                } else {
                    Map<String, Integer> rMap = mData.modDef.rangeMap;
                    iRange = rMap.get(subtype.toUpperCase());
                    subtypeOK = iRange != null;
                }
                chanType = CHAN_TYPE_ANALOG;
            }
            if (!subtypeOK) {
                MonitorLogUtils.reportError(sLog, name, "subtype (range)", subtype);
            }
            // Example: a pulse function channel allows hwChan 0 to 2, which are frequency, count
            // and RPM.
            if (hwChan < 0 || hwChan >= numChan) {
                MonitorLogUtils.reportError(sLog, name, "hwChan", hwChan);
            }
        }
        // Also covers a discrete function slot with no function configured.
        if (chanType < 0) {
            MonitorLogUtils.reportError(sLog, name, "type (index)", type);
        }
        // Packed type: function index, channel type and module index
        return new int[]{funcIx << 16 | chanType << 8 | modIx, iRange};
    }

    /**
     * Configures analog channels on hardware (enable, then set range); discrete channels need no
     * per-channel setup. Channels of modules that failed binding are dropped.
     */
    @Override
    protected void initChannel(String name, int id, int hwChan, int type, int subtype) {
        if (!online) {
            return;
        }
        // An unmasked shift is enough here: analog channels always pack function index 0, so only
        // they can equal CHAN_TYPE_ANALOG.
        int modIx = type & 0xFF;
        int chanType = type >> 8;
        int range = subtype;
        ModuleData mData = modData[modIx];
        try {
            // Covers both a serial number that was not found (0 or less) and a wrong module type
            // (-1).
            if (mData.modId <= 0) {
                log.error("Channel " + name + " initialization error: module failed initialization");
                dropChannel(id);
            } else if (chanType == CHAN_TYPE_ANALOG) {
                mData.maqAna.enable(hwChan, true);
                mData.maqAna.setRange(hwChan, range);
            }
        } catch (DriverException e) {
            log.error("Error initializing " + name + " channel: " + e);
            setOnline(false);
        }
    }

    /**
     * Reads a value through the driver chosen by the packed type. Function channels pass the slot
     * number from bits 16 and up to the driver, and hwChan picks which of that function's values
     * to read.
     */
    @Override
    protected double readChannel(int hwChan, int type) {
        // The superclass value is returned when offline, on a driver error or when hwChan matches
        // no case.
        double value = super.readChannel(hwChan, type);
        if (online) {
            ModuleData mData = modData[type & 0xFF];
            int funcNum = type >> 16;
            try {
                // Example: type 66563 unpacks to module 3 (66563 & 0xFF), channel kind 4 = PWM
                // ((66563 >> 8) & 0xFF) and function 1 (66563 >> 16).
                switch ((type >> 8) & 0xFF) {
                    case CHAN_TYPE_ANALOG:
                        value = mData.maqAna.readValue(hwChan);
                        break;
                    case CHAN_TYPE_DISC_IN:
                        value = mData.maqDisc.readDiscIn(hwChan);
                        break;
                    case CHAN_TYPE_DISC_OUT:
                        value = mData.maqDisc.readDiscOut(hwChan);
                        break;
                    case CHAN_TYPE_DISC_PULSE:
                        switch (hwChan) {
                            case CHAN_FREQUENCY:
                                value = mData.maqDiscPulse.readFrequency(funcNum);
                                break;
                            case CHAN_PULSE_COUNT:
                                value = mData.maqDiscPulse.readPulseCount(funcNum);
                                break;
                            case CHAN_PULSE_RPM:
                                value = mData.maqDiscPulse.readRPM(funcNum);
                                break;
                        }
                        break;
                    case CHAN_TYPE_DISC_PWM:
                        switch (hwChan) {
                            case CHAN_PWM_PERIOD:
                                value = mData.maqDiscPWM.getPeriod(funcNum);
                                break;
                            case CHAN_PWM_LOW1:
                                value = mData.maqDiscPWM.getLowTime1(funcNum);
                                break;
                            case CHAN_PWM_LOW2:
                                value = mData.maqDiscPWM.getLowTime2(funcNum);
                                break;
                        }
                        break;
                    case CHAN_TYPE_DISC_FREQ:
                        value = mData.maqDiscFreq.getFrequency(funcNum);
                        break;
                }
            } catch (DriverException e) {
                log.error("Error reading " + name + " channel: " + e);
                setOnline(false);
            }
        }
        return value;
    }

    /**
     * Returns null for an out-of-range index or for a module whose specification was rejected.
     */
    ModuleData getModuleData(int index) {
        return index >= 0 && index < modData.length ? modData[index] : null;
    }
}
