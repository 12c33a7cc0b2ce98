package org.galvirio.ccs.subsystem.utility;

import java.util.HashMap;
import java.util.Map;

import org.galvirio.ccs.commons.annotations.ConfigurationParameter;
import org.galvirio.ccs.drivers.commons.DriverException;
import org.galvirio.ccs.monitor.MonitorLogUtils;
import org.galvirio.ccs.subsystem.common.devices.dataforth.Maq20Device;
import org.galvirio.ccs.subsystem.utility.constants.PurgeTestValves;
import org.galvirio.ccs.subsystem.utility.data.UtilityException;

/**
 * The MAQ20 system of a purge or UT test: a {@link Maq20Device} whose analog output module
 * ({@code anaModIndex} in its module list) drives the valves, one output channel each
 * ({@code valveChans}, by valve id), and the simulated heater ({@code simHeaterChan}). The valve
 * outputs are set to the range {@code outputRange}, and a valve position is a fraction (0 to 1)
 * of that range.
 */
public class Maq20DevicePT extends Maq20Device {

    /** The limits of the analog output module's ranges. */
    private static final Map<String, double[]> RANGE_LIMITS = new HashMap<>();
    static {
        RANGE_LIMITS.put("0-10V", new double[]{0, 10});
        RANGE_LIMITS.put("+-10V", new double[]{-10, 10});
        RANGE_LIMITS.put("0-20mA", new double[]{0, 20});
        RANGE_LIMITS.put("4-20mA", new double[]{4, 20});
    }

    @ConfigurationParameter(isFinal = true, description = "Index of the analog output module")
    protected volatile int anaModIndex = 0;
    @ConfigurationParameter(isFinal = true, description = "Output channel of each valve")
    protected volatile int[] valveChans = {0, 1};
    @ConfigurationParameter(isFinal = true, description = "Output channel of the simulated heater")
    protected volatile int simHeaterChan = 2;
    @ConfigurationParameter(isFinal = true, description = "Range of the valve outputs")
    protected volatile String outputRange = "0-10V";

    @Override
    protected void initDevice() {
        super.initDevice();
        if (!RANGE_LIMITS.containsKey(outputRange)) {
            MonitorLogUtils.reportConfigError(log, name, "outputRange", "is invalid (" + outputRange + ")");
        }
    }

    @Override
    protected void initialize() {
        super.initialize();
        if (!online) {
            return;
        }
        try {
            ModuleData d = getModuleData(anaModIndex);
            for (int chan : valveChans) {
                d.maqAnaOut.setRange(chan, d.modDef.rangeMap.get(outputRange));
            }
        } catch (DriverException | RuntimeException e) {
            log.error("Error setting the valve output range of " + fullName + ": " + e);
            setOnline(false);
        }
    }

    public void setValve(int valve, double position) throws UtilityException {
        if (valve < 0 || valve >= valveChans.length) {
            throw new UtilityException("Invalid valve number: " + valve);
        }
        double[] limits = RANGE_LIMITS.get(outputRange);
        writeOutput(valveChans[valve], limits[0] + position * (limits[1] - limits[0]));
    }

    public void setUtValve(double position) throws UtilityException {
        setValve(PurgeTestValves.VALVE_UT_ID, position);
    }

    public void setVpcValve(double position) throws UtilityException {
        setValve(PurgeTestValves.VALVE_VPC_ID, position);
    }

    /** Sets the simulated heater's output, in the units of its channel's range. */
    public void setSimHeater(double value) throws UtilityException {
        writeOutput(simHeaterChan, value);
    }

    private void writeOutput(int chan, double value) throws UtilityException {
        ModuleData d = getModuleData(anaModIndex);
        try {
            if (d == null || d.maqAnaOut == null) {
                throw new DriverException("Connection not open");
            }
            d.maqAnaOut.writeValue(chan, value);
        } catch (DriverException e) {
            throw new UtilityException("Error setting output " + chan + " of " + fullName + ": " + e.getMessage());
        }
    }
}
