package org.galvirio.ccs.subsystem.common.devices.dataforth;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.galvirio.ccs.commons.annotations.ConfigurationParameter;
import org.galvirio.ccs.commons.annotations.LookupField;
import org.galvirio.ccs.drivers.commons.DriverException;
import org.galvirio.ccs.drivers.dataforth.Maq20;
import org.galvirio.ccs.drivers.dataforth.Maq20AnalogOut;
import org.galvirio.ccs.drivers.dataforth.Maq20Discrete;
import org.galvirio.ccs.drivers.dataforth.Maq20DiscretePWM;
import org.galvirio.ccs.drivers.dataforth.Maq20DiscretePulse;
import org.galvirio.ccs.monitor.Channel;
import org.galvirio.ccs.monitor.Device;
import org.galvirio.ccs.monitor.MonitorLogUtils;

/**
 * A MAQ20 system reached at {@code node}. {@code modules} lists its modules, each as
 * {@code type:serial} and, for a discrete module, the functions of its two slots
 * ({@code type:serial:func0:func1}, a function being {@code PWM}, {@code PULSE} or {@code NONE}); a module is
 * known to its controls and channels by its index in that list. The controls below the device
 * ({@link Maq20Control}) are initialized once the modules are found. A channel's type is its
 * module index; it reads back an analog output (hwChan is the output), or a PWM function's
 * period and low times (subtype is the function, hwChan 0, 1 or 2).
 */
public class Maq20Device extends Device {

    /** A control of a module, set up when the device connects. */
    public interface Maq20Control {

        void initialize() throws DriverException;

        void close();
    }

    /** What a type of module is: its operation type (1 analog output, 2 discrete), channels and ranges. */
    public static class ModuleDef {

        public final Maq20.ModuleType type;
        public final int opType;
        public final int numChan;
        public final Map<String, Integer> rangeMap;

        ModuleDef(Maq20.ModuleType type, int numChan, Map<String, Integer> rangeMap) {
            this.type = type;
            this.opType = Maq20.getModuleOpType(type);
            this.numChan = numChan;
            this.rangeMap = rangeMap;
        }
    }

    /** A configured module: its definition, its functions and, while connected, its drivers. */
    public static class ModuleData {

        public String serial;
        public int modId;
        public ModuleDef modDef;
        /** The function of each slot of a discrete module: 0 pulse counting, 1 PWM, -1 none. */
        public int[] discFunc = {-1, -1};
        public Maq20AnalogOut maqAnaOut;
        public Maq20DiscretePWM maqDiscPWM;
        public Maq20Discrete maqDisc;
        public Maq20DiscretePulse maqDiscPulse;
    }

    static final int DISC_FUNC_PULSE = 0;
    static final int DISC_FUNC_PWM = 1;
    private static final Map<String, ModuleDef> TYPES = new LinkedHashMap<>();

    static {
        Map<String, Integer> vo = new LinkedHashMap<>();
        vo.put("0-10V", 0);
        vo.put("+-10V", 1);
        vo.put("0-20mA", 2);
        vo.put("4-20mA", 3);
        TYPES.put("VO", new ModuleDef(Maq20.ModuleType.VO, 4, vo));
        TYPES.put("DIOL", new ModuleDef(Maq20.ModuleType.DIOL, 5, new LinkedHashMap<>()));
    }

    @ConfigurationParameter(isFinal = true, description = "Network node of the MAQ20 system")
    protected volatile String node;
    @ConfigurationParameter(isFinal = true, description = "Modules, each as type:serial[:func0:func1]")
    protected volatile String[] modules;

    @LookupField(strategy = LookupField.Strategy.CHILDREN)
    protected List<Maq20Control> controls = new ArrayList<>();

    private final Maq20 maq = new Maq20();
    private ModuleData[] modData;

    /** Reads the module list; the controls ask for their modules when they initialize. */
    @Override
    public void init() {
        parseModules();
    }

    @Override
    protected void initDevice() {
        if (node == null) {
            MonitorLogUtils.reportConfigError(log, name, "node", "is missing");
        }
        parseModules();
        fullName = "Maq20 system (" + node + ")";
    }

    private synchronized void parseModules() {
        if (modData != null) {
            return;
        }
        if (modules == null) {
            MonitorLogUtils.reportConfigError(log, name, "modules", "is missing");
        }
        ModuleData[] data = new ModuleData[modules.length];
        for (int j = 0; j < modules.length; j++) {
            String[] words = modules[j].split(":");
            ModuleDef def = words.length >= 2 ? TYPES.get(words[0].trim().toUpperCase()) : null;
            if (def == null || (def.opType != 2 && words.length != 2) || words.length > 4) {
                MonitorLogUtils.reportConfigError(log, name, "modules", "has invalid item (" + modules[j] + ")");
            }
            ModuleData d = new ModuleData();
            d.serial = words[1].trim();
            d.modDef = def;
            for (int k = 2; k < words.length; k++) {
                String f = words[k].trim().toUpperCase();
                if (!f.equals("PWM") && !f.equals("PULSE") && !f.equals("NONE")) {
                    MonitorLogUtils.reportConfigError(log, name, "modules", "has invalid function (" + modules[j] + ")");
                }
                d.discFunc[k - 2] = f.equals("PWM") ? DISC_FUNC_PWM : f.equals("PULSE") ? DISC_FUNC_PULSE : -1;
            }
            data[j] = d;
        }
        modData = data;
    }

    /** The module of that index in the list, or null. */
    public ModuleData getModuleData(int index) {
        parseModules();
        return index >= 0 && index < modData.length ? modData[index] : null;
    }

    @Override
    protected void initialize() {
        try {
            maq.open(node);
            for (ModuleData d : modData) {
                d.modId = maq.getModuleId(d.serial);
                if (d.modId <= 0) {
                    throw new DriverException("Serial number not found (" + d.serial + ")");
                }
                Maq20.ModuleType type = maq.getModuleType(d.modId);
                if (type != d.modDef.type) {
                    throw new DriverException("Module with serial number " + d.serial + " has the wrong type (" + type + ")");
                }
                if (d.modDef.opType == 1) {
                    d.maqAnaOut = new Maq20AnalogOut(maq, d.modId);
                } else {
                    d.maqDiscPWM = new Maq20DiscretePWM(maq, d.modId);
                    d.maqDisc = new Maq20Discrete(maq, d.modId);
                    d.maqDiscPulse = new Maq20DiscretePulse(maq, d.modId);
                }
            }
            for (Maq20Control c : controls) {
                c.initialize();
            }
            setOnline(true);
            initSensors();
            log.info("Connected to " + fullName);
        } catch (DriverException e) {
            if (!inited) {
                log.error("Error connecting to " + fullName + ": " + e);
            }
            close();
        }
        inited = true;
    }

    @Override
    protected void close() {
        for (Maq20Control c : controls) {
            c.close();
        }
        for (ModuleData d : modData) {
            d.maqAnaOut = null;
            d.maqDiscPWM = null;
            d.maqDisc = null;
            d.maqDiscPulse = null;
        }
        try {
            maq.close();
        } catch (DriverException e) {
            // already closed
        }
    }

    @Override
    protected int[] checkChannel(Channel ch) throws Exception {
        int modIx = -1;
        try {
            modIx = Integer.parseInt(ch.getTypeStr().trim());
        } catch (NumberFormatException e) {
            // reported below
        }
        ModuleData d = getModuleData(modIx);
        if (d == null) {
            MonitorLogUtils.reportError(log, ch.getPath(), "type (module index)", ch.getTypeStr());
        }
        int func = 0;
        if (d.modDef.opType == 2) {
            func = ch.getSubTypeStr().equals("1") ? 1 : 0;
            if (d.discFunc[func] != DISC_FUNC_PWM || ch.getHwChan() < 0 || ch.getHwChan() > 2) {
                MonitorLogUtils.reportError(log, ch.getPath(), "subtype (PWM function) or hwChan", ch.getSubTypeStr() + "/" + ch.getHwChan());
            }
        } else if (ch.getHwChan() < 0 || ch.getHwChan() >= d.modDef.numChan) {
            MonitorLogUtils.reportError(log, ch.getPath(), "hwChan", ch.getHwChan());
        }
        return new int[]{modIx, func};
    }

    @Override
    protected double readChannel(Channel ch) {
        ModuleData d = modData[ch.getType()];
        int func = ch.getSubType();
        try {
            if (d.modDef.opType == 1) {
                return d.maqAnaOut.readValue(ch.getHwChan());
            }
            switch (ch.getHwChan()) {
                case 0: return d.maqDiscPWM.getPeriod(func);
                case 1: return d.maqDiscPWM.getLowTime1(func);
                default: return d.maqDiscPWM.getLowTime2(func);
            }
        } catch (DriverException | NullPointerException e) {
            log.error("Error reading " + ch.getPath() + ": " + e);
            setOnline(false);
            return Double.NaN;
        }
    }
}
