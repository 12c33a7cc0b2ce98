package org.galvirio.ccs.subsystem.ts8;

import java.util.List;

import org.galvirio.ccs.command.annotations.Command;
import org.galvirio.ccs.commons.annotations.LookupField;
import org.galvirio.ccs.subsystem.rafts.FitsService;
import org.galvirio.ccs.subsystem.rafts.REBDevice;
import org.galvirio.ccs.utilities.ccd.CCD;
import org.galvirio.ccs.utilities.ccd.CCDType;
import org.galvirio.ccs.utilities.ccd.Raft;

/**
 * The TS8 raft test stand: the raft's geometry, its REBs, and the keywords that commands add to
 * the FITS headers of its images (the tree's {@link FitsService}). A keyword set sticky stays
 * until it is set again, one set non-sticky is for the next image only.
 */
public class TS8Subsystem {

    /** The meta name of a CCD's measured temperature. */
    public static final String MEASURED_TEMPERATURE = "MeasuredTemperature";
    @LookupField(strategy = LookupField.Strategy.TREE)
    private List<REBDevice> rebDevices;
    @LookupField(strategy = LookupField.Strategy.TREE)
    private FitsService fitsService;
    private final Raft geometry;

    /** @param raft the raft's bay, e.g. {@code R00} */
    public TS8Subsystem(String raft, CCDType type) {
        geometry = new Raft(raft, type);
    }

    @Command(type = Command.CommandType.ACTION, description = "Sets a keyword of the primary header")
    public void setHeader(String name, Object value, boolean sticky) {
        fitsService.setHeaderKeywordValue(name, value, sticky);
    }

    @Command(type = Command.CommandType.ACTION, description = "Sets a keyword of a CCD's extended headers")
    public void setCCDHeader(String ccd, String name, Object value, boolean sticky) {
        fitsService.setHeaderKeywordValue(ccd(ccd), name, value, sticky);
    }

    @Command(type = Command.CommandType.ACTION, description = "Sets the measured temperature of a CCD (C), until it is measured again")
    public void setMeasuredCCDTemperature(String ccd, double value) {
        fitsService.setHeaderKeywordValue(ccd(ccd), MEASURED_TEMPERATURE, value, true);
    }

    @Command(type = Command.CommandType.QUERY, description = "The primary header and the extended header of a CCD's next file")
    public String printHeaders(String ccd) {
        return "Primary header\n" + fitsService.formatHeader("primary", fitsService.getPrimaryHeaderMetadata())
                + "Extended header of " + ccd + "\n" + fitsService.formatHeader("extended", fitsService.getAdditionalExtendedHeaderMetadata(ccd(ccd)));
    }

    public Raft getGeometry() {
        return geometry;
    }

    public List<REBDevice> getRebDevices() {
        return rebDevices;
    }

    private String ccd(String id) {
        if (!(geometry.findGeometry(id) instanceof CCD)) {
            throw new IllegalArgumentException("No CCD " + id + " in the raft");
        }
        return id;
    }
}
