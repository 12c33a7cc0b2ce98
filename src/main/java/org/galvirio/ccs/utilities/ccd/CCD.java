package org.galvirio.ccs.utilities.ccd;

/** A CCD of a raft, known by its unique id {@code <raft>.Reb<n>.S<row><column>}, e.g. {@code R00.Reb0.S01}. */
public class CCD {

    private final String uniqueId;
    private final CCDType type;

    public CCD(String uniqueId, CCDType type) {
        this.uniqueId = uniqueId;
        this.type = type;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    public CCDType getType() {
        return type;
    }
}
