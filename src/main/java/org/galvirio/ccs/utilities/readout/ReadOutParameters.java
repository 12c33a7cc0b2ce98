package org.galvirio.ccs.utilities.readout;

import org.galvirio.ccs.utilities.ccd.CCDType;

/** How a CCD is read out: in the layout of its type. Made by {@link ReadOutParametersBuilder}. */
public class ReadOutParameters {

    private final CCDType ccdType;

    ReadOutParameters(CCDType ccdType) {
        this.ccdType = ccdType;
    }

    public CCDType getCCDType() {
        return ccdType;
    }
}
