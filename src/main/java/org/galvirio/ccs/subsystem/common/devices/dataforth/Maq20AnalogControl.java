/*
 * Drives one analog-output module of a parent Maq20Device. init checks the configuration (module
 * index, module kind and per-channel range names) and turns the range names into device range
 * codes. initialize then writes those codes to the hardware, and both methods rely on the
 * ModuleData that init looks up. Reads and writes go straight to the module's analog output
 * object, and a DriverException is raised when that object is absent.
 */
package org.galvirio.ccs.subsystem.common.devices.dataforth;

import java.util.logging.Logger;

import org.galvirio.ccs.commons.annotations.LookupField;
import org.galvirio.ccs.commons.annotations.LookupName;
import org.galvirio.ccs.commons.annotations.LookupPath;
import org.galvirio.ccs.drivers.commons.DriverException;
import org.galvirio.ccs.drivers.dataforth.Maq20AnalogOut;
import org.galvirio.ccs.framework.HasLifecycle;
import org.galvirio.ccs.subsystem.common.ErrorUtils;

/**
 * <code>Maq20AnalogControl</code> represents a Maq20 device configured to
 * output a multi-level analog signal.
 *
 *
 */
public class Maq20AnalogControl implements HasLifecycle, Maq20Device.Maq20Control {

    @LookupName
    protected String name;
    @LookupPath
    protected String path;
    @LookupField(strategy = LookupField.Strategy.ANCESTORS)
    protected Maq20Device maqDevc;

    protected Integer modIndex;
    /**
     * Range names per channel, by position; the array may be shorter than the channel count, and
     * null or blank entries leave that channel's range as it is.
     */
    protected String[] ranges;

    private static final Logger LOG
            = Logger.getLogger(Maq20AnalogControl.class.getName());

    private Maq20Device.ModuleData modData;
    /**
     * Range codes indexed by channel, with one slot per module channel; a null slot means no range
     * is written for that channel.
     */
    private Integer[] rangeValues;

    public void init() {
        if (modIndex == null) {
            ErrorUtils.reportConfigError(LOG, path, "modIndex", "not specified");
        }
        modData = maqDevc.getModuleData(modIndex);
        if (modData == null) {
            ErrorUtils.reportConfigError(LOG, path, "modIndex (" + modIndex
                    + ")", "specifies non-existent module");
        }
        Maq20Device.ModuleDef modDef = modData.modDef;
        // Operation type 1 is analog output
        if (modDef.opType != 1) {
            ErrorUtils.reportConfigError(LOG, path, "modIndex (" + modIndex
                    + ")", "specifies non-analog output module");
        }
        if ((ranges != null) && (ranges.length > modDef.numChan)) {
            ErrorUtils.reportConfigError(LOG, path, "ranges", "has more than "
                    + modDef.numChan + " elements");
        }
        rangeValues = new Integer[modDef.numChan];
        if (ranges != null) {
            for (int chan = 0; chan < ranges.length; ++chan) {
                String range = ranges[chan];
                if ((range == null) || range.trim().isEmpty()) {
                    // Blank entries leave the channel range unchanged
                    continue;
                }
                // The name is looked up in the module definition's range map; a name absent from
                // that map yields null and is reported as invalid for this module type.
                Integer rangeValue = modDef.rangeMap.get(range);
                if (rangeValue == null) {
                    ErrorUtils.reportConfigError(LOG, path, "range " + range,
                            "not valid for " + modDef.type + " module");
                }
                rangeValues[chan] = rangeValue;
            }
        }
    }

    @Override
    public void initialize() throws DriverException {
        Maq20AnalogOut anaOut = getAnaOut();
        // Walks every module channel, not just the configured ones, and skips channels whose slot
        // stayed null.
        for (int chan = 0; chan < modData.modDef.numChan; ++chan) {
            if (rangeValues[chan] != null) {
                anaOut.setRange(chan, rangeValues[chan]);
            }
        }
    }

    @Override
    public void close() {
    }

    public void writeValue(int chan, double value) throws DriverException {
        getAnaOut().writeValue(chan, value);
    }

    public double readValue(int chan) throws DriverException {
        return getAnaOut().readValue(chan);
    }

    /**
     * Returns -1 when no module index was configured.
     */
    public int getModIndex() {
        return (modIndex == null ? -1 : modIndex);
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    /**
     * Shared by readValue and writeValue; a null analog output handle in the module data is
     * reported as a closed connection.
     */
    private Maq20AnalogOut getAnaOut() throws DriverException {
        if (modData.maqAnaOut == null) {
            throw new DriverException("Connection not open");
        }
        return modData.maqAnaOut;
    }
}
