package org.galvirio.ccs.subsystems.fcs.singlefiltertest;

import org.galvirio.ccs.subsystems.fcs.StatusDataPublishedByBasicAutoChanger;

/**
 * Helpers of the single-filter test.
 */
public final class SftUtils {

    private SftUtils() {
    }

    /** The status of the autochanger, as its state is now. */
    public static StatusDataPublishedByBasicAutoChanger createStatusDataPublishedByBasicAutoChanger(BasicAutoChanger autochanger) {
        return new StatusDataPublishedByBasicAutoChanger(autochanger.getTrucksLocation(), autochanger.isMoving(),
                autochanger.getLatchesState(), autochanger.isTrucksEmpty(), autochanger.getFilterOnTrucksName());
    }
}
