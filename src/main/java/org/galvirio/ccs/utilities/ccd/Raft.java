package org.galvirio.ccs.utilities.ccd;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** A raft of 3 x 3 CCDs of one type, read by 3 REBs, REB n reading row n. */
public class Raft {

    private final String name;
    private final List<Reb> rebs = new ArrayList<>();

    /** @param name the raft's bay, e.g. {@code R00} */
    public Raft(String name, CCDType type) {
        this.name = name;
        for (int n = 0; n < 3; n++) {
            rebs.add(new Reb(name, n, type));
        }
    }

    public List<Reb> getRebs() {
        return Collections.unmodifiableList(rebs);
    }

    /** The raft, REB or CCD of that unique id ({@code R00}, {@code R00.Reb0}, {@code R00.Reb0.S01}), or null. */
    public Object findGeometry(String id) {
        if (name.equals(id)) {
            return this;
        }
        for (Reb reb : rebs) {
            if (reb.getUniqueId().equals(id)) {
                return reb;
            }
            for (CCD ccd : reb.getCCDs()) {
                if (ccd.getUniqueId().equals(id)) {
                    return ccd;
                }
            }
        }
        return null;
    }
}
