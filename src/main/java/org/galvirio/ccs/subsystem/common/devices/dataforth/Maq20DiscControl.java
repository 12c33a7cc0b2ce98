/*
 * Switches and reads the lines of one discrete module of the parent Maq20Device, which is chosen
 * by modIndex. init checks the index against the device's parsed module list and keeps that
 * module's shared ModuleData. Every read and write then goes through the Maq20Discrete driver held
 * in that ModuleData, which the device creates when it connects and clears when it closes. That is
 * why the control's own initialize and close have nothing to do. While the device is not
 * connected, writes throw DriverException and reads return null.
 */
package org.galvirio.ccs.subsystem.common.devices.dataforth;

import java.util.logging.Logger;

import org.galvirio.ccs.commons.annotations.LookupField;
import org.galvirio.ccs.commons.annotations.LookupName;
import org.galvirio.ccs.commons.annotations.LookupPath;
import org.galvirio.ccs.drivers.commons.DriverException;
import org.galvirio.ccs.drivers.dataforth.Maq20Discrete;
import org.galvirio.ccs.framework.HasLifecycle;
import org.galvirio.ccs.subsystem.common.ErrorUtils;

/**
 * <code>Maq20DiscControl</code> represents the lines of a Maq20 discrete module: its output lines,
 * which are switched on and off, and its input lines.
 */
public class Maq20DiscControl implements HasLifecycle, Maq20Device.Maq20Control {

    @LookupName
    protected String name;
    @LookupPath
    protected String path;
    @LookupField(strategy = LookupField.Strategy.ANCESTORS)
    protected Maq20Device maqDevc;

    protected Integer modIndex;

    private static final Logger LOG = Logger.getLogger(Maq20DiscControl.class.getName());

    private Maq20Device.ModuleData modData;

    /**
     * Each check reports through ErrorUtils.reportConfigError. getModuleData returns null for an
     * index outside the device's modules list, for example 2 when only two modules are configured.
     */
    public void init() {
        if (modIndex == null) {
            ErrorUtils.reportConfigError(LOG, path, "modIndex", "not specified");
        }
        modData = maqDevc.getModuleData(modIndex);
        if (modData == null) {
            ErrorUtils.reportConfigError(LOG, path, "modIndex (" + modIndex + ")", "specifies non-existent module");
        }
        // Operation type 2 is discrete
        if (modData.modDef.opType != 2) {
            ErrorUtils.reportConfigError(LOG, path, "modIndex (" + modIndex + ")", "specifies non-discrete module");
        }
    }

    @Override
    public void initialize() throws DriverException {
    }

    @Override
    public void close() {
    }

    public void setLineOn(int chan, boolean on) throws DriverException {
        getDisc().writeDiscOut(chan, on ? 1 : 0);
    }

    /** Whether the line is on; null when it cannot be read. */
    public Boolean isLineOn(int chan) {
        try {
            // A nonzero read-back means the output line is on; any DriverException, including one
            // raised because the connection is not open, gives null.
            return getDisc().readDiscOut(chan) != 0;
        } catch (DriverException e) {
            return null;
        }
    }

    /** Whether the input line is on; null when it cannot be read. */
    public Boolean isInputOn(int chan) {
        try {
            return getDisc().readDiscIn(chan) != 0;
        } catch (DriverException e) {
            return null;
        }
    }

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
     * The driver is read from the shared ModuleData on every call rather than kept here, so it
     * follows the device's connects and closes.
     */
    private Maq20Discrete getDisc() throws DriverException {
        if (modData == null || modData.maqDisc == null) {
            throw new DriverException("Connection not open");
        }
        return modData.maqDisc;
    }
}
