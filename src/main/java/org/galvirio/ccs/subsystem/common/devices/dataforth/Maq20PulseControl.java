/*
 * Reads pulse counts and frequencies from one function slot of a discrete module of the parent
 * Maq20Device, chosen by modIndex and funcIndex. init checks both values against the device's
 * parsed module list. The device calls initialize after it has created the module drivers, and
 * initialize copies the module's Maq20DiscretePulse driver; close drops that copy. Reads made
 * between close and the next initialize throw DriverException.
 */
package org.galvirio.ccs.subsystem.common.devices.dataforth;

import java.util.logging.Logger;

import org.galvirio.ccs.commons.annotations.LookupField;
import org.galvirio.ccs.commons.annotations.LookupName;
import org.galvirio.ccs.commons.annotations.LookupPath;
import org.galvirio.ccs.drivers.commons.DriverException;
import org.galvirio.ccs.drivers.dataforth.Maq20DiscretePulse;
import org.galvirio.ccs.framework.HasLifecycle;
import org.galvirio.ccs.subsystem.common.ErrorUtils;

/**
 * <code>Maq20PulseControl</code> represents a Maq20 discrete module function configured to
 * count the pulses on its input.
 */
public class Maq20PulseControl implements HasLifecycle, Maq20Device.Maq20Control {

    @LookupName
    protected String name;
    @LookupPath
    protected String path;
    @LookupField(strategy = LookupField.Strategy.ANCESTORS)
    protected Maq20Device maqDevc;

    protected Integer modIndex;
    protected Integer funcIndex;

    private static final Logger LOG = Logger.getLogger(Maq20PulseControl.class.getName());

    private Maq20Device.ModuleData modData;
    private Maq20DiscretePulse pulse;

    public void init() {
        if (modIndex == null) {
            ErrorUtils.reportConfigError(LOG, path, "modIndex", "not specified");
        }
        modData = maqDevc.getModuleData(modIndex);
        if (modData == null) {
            ErrorUtils.reportConfigError(LOG, path, "modIndex (" + modIndex + ")", "specifies non-existent module");
        }
        if (modData.modDef.opType != 2) {
            ErrorUtils.reportConfigError(LOG, path, "modIndex (" + modIndex + ")", "specifies non-discrete module");
        }
        // The range is checked before funcIndex is used below to index the two-slot discFunc
        // array.
        if (funcIndex == null || (funcIndex != 0 && funcIndex != 1)) {
            ErrorUtils.reportConfigError(LOG, path, "funcIndex (" + funcIndex + ")", "is not 0 or 1");
        }
        // The slot must be configured as PULSE in the device's modules item. With
        // "DIOL:serial:PULSE:PWM", discFunc is {0, 1}, so funcIndex 0 passes and funcIndex 1 is
        // reported.
        if (modData.discFunc[funcIndex] != Maq20Device.DISC_FUNC_PULSE) {
            ErrorUtils.reportConfigError(LOG, path, "funcIndex (" + funcIndex + ")", "specifies non-pulse function");
        }
    }

    @Override
    public void initialize() throws DriverException {
        pulse = modData.maqDiscPulse;
    }

    @Override
    public void close() {
        pulse = null;
    }

    /** The number of pulses counted. */
    public long readPulseCount() throws DriverException {
        // funcIndex picks which of the module's two functions is read.
        return getPulse().readPulseCount(funcIndex);
    }

    /** The pulse frequency (Hz). */
    public double readFrequency() throws DriverException {
        return getPulse().readFrequency(funcIndex);
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    /**
     * Unlike Maq20DiscControl, which reads its driver from ModuleData on each call, this uses the
     * copy taken in initialize.
     */
    private Maq20DiscretePulse getPulse() throws DriverException {
        if (pulse == null) {
            throw new DriverException("Connection not open");
        }
        return pulse;
    }
}
