package org.galvirio.ccs.utilities.ccd;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The rafts of the focal plane that a part of the system covers: the 5 x 5 bays {@code R00} to
 * {@code R44}, or those named.
 */
public class FocalPlane {

    private final List<String> rafts;

    /** @param rafts the rafts, separated by commas or blanks; "" for the whole focal plane */
    public FocalPlane(String rafts) {
        List<String> names = new ArrayList<>();
        if (rafts.isBlank()) {
            for (int bay = 0; bay < 25; bay++) {
                names.add("R" + bay / 5 + bay % 5);
            }
        } else {
            names.addAll(Arrays.asList(rafts.trim().split("[,\\s]+")));
        }
        this.rafts = Collections.unmodifiableList(names);
    }

    public List<String> getRafts() {
        return rafts;
    }
}
