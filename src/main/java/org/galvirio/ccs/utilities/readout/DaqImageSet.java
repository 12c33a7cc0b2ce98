package org.galvirio.ccs.utilities.readout;

import org.galvirio.ccs.utilities.ccd.CCD;

/** The images the data acquisition delivers for one readout of a CCD, read with the given parameters. */
public class DaqImageSet {

    private final CCD ccd;
    private final ReadOutParameters readOutParameters;

    public DaqImageSet(CCD ccd, ReadOutParameters readOutParameters) {
        this.ccd = ccd;
        this.readOutParameters = readOutParameters;
    }

    public CCD getCCD() {
        return ccd;
    }

    public ReadOutParameters getReadOutParameters() {
        return readOutParameters;
    }
}
