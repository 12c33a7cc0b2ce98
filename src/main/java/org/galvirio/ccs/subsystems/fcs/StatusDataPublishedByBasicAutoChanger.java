/*
 * Captures the autochanger's published state in one constructor call: the truck location, a moving
 * flag, the latches' LockStatus, whether the trucks are empty, and the filter name on them. There
 * are no setters, so a new snapshot must be built for each change.
 */
package org.galvirio.ccs.subsystems.fcs;

import java.io.Serializable;

import org.galvirio.ccs.subsystems.fcs.FcsEnumerations.AutoChangerTrucksLocation;
import org.galvirio.ccs.subsystems.fcs.FcsEnumerations.LockStatus;

/**
 * What the autochanger of the single-filter test publishes: where its trucks are, whether they
 * move, its latches and the filter they hold.
 */
public class StatusDataPublishedByBasicAutoChanger implements Serializable {

    private static final long serialVersionUID = 1L;

    private AutoChangerTrucksLocation trucksLocation;
    private boolean moving;
    private LockStatus latchesState;
    /**
     * Kept apart from filterOnTrucksName; the class does not clear the name when this is true.
     */
    private boolean trucksEmpty;
    private String filterOnTrucksName;

    /**
     * Stores each argument as given without checks, so a null location, latch state or name is
     * accepted and shows as null in toString.
     */
    public StatusDataPublishedByBasicAutoChanger(AutoChangerTrucksLocation trucksLocation, boolean moving, LockStatus latchesState,
            boolean trucksEmpty, String filterOnTrucksName) {
        this.trucksLocation = trucksLocation;
        this.moving = moving;
        this.latchesState = latchesState;
        this.trucksEmpty = trucksEmpty;
        this.filterOnTrucksName = filterOnTrucksName;
    }

    public AutoChangerTrucksLocation getTrucksLocation() {
        return trucksLocation;
    }

    public boolean isMoving() {
        return moving;
    }

    public LockStatus getLatchesState() {
        return latchesState;
    }

    public boolean isTrucksEmpty() {
        return trucksEmpty;
    }

    public String getFilterOnTrucksName() {
        return filterOnTrucksName;
    }

    @Override
    public String toString() {
        // Adds " moving" only when moving is true and omits trucksEmpty. For location X, moving
        // true, latches S and filter F it gives "trucks X moving, latches S, filter on trucks F".
        return "trucks " + trucksLocation + (moving ? " moving" : "") + ", latches " + latchesState + ", filter on trucks " + filterOnTrucksName;
    }
}
