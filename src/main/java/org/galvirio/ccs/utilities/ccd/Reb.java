package org.galvirio.ccs.utilities.ccd;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** A REB of a raft, {@code <raft>.Reb<n>}, and the row of 3 CCDs it reads, {@code S<n>0} to {@code S<n>2}. */
public class Reb {

    private final String uniqueId;
    private final List<CCD> ccds = new ArrayList<>();

    Reb(String raft, int n, CCDType type) {
        uniqueId = raft + ".Reb" + n;
        for (int column = 0; column < 3; column++) {
            ccds.add(new CCD(uniqueId + ".S" + n + column, type));
        }
    }

    public String getUniqueId() {
        return uniqueId;
    }

    public List<CCD> getCCDs() {
        return Collections.unmodifiableList(ccds);
    }
}
