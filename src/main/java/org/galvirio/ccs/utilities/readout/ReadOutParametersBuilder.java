/*
 * Collects the settings of ReadOutParameters; the setter returns the builder so calls chain, and
 * build makes the parameters from what was set.
 */
package org.galvirio.ccs.utilities.readout;

import org.galvirio.ccs.utilities.ccd.CCDType;

/** Builds {@link ReadOutParameters}: {@code ReadOutParametersBuilder.create().ccdType(t).build()}. */
public class ReadOutParametersBuilder {

    private CCDType ccdType;

    private ReadOutParametersBuilder() {
    }

    public static ReadOutParametersBuilder create() {
        return new ReadOutParametersBuilder();
    }

    public ReadOutParametersBuilder ccdType(CCDType type) {
        this.ccdType = type;
        return this;
    }

    /**
     * Without a ccdType call the type is null.
     */
    public ReadOutParameters build() {
        return new ReadOutParameters(ccdType);
    }
}
