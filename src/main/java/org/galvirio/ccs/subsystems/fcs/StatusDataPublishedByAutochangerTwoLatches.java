/*
 * Summarises both autochanger latches as one snapshot: a shared LockStatus, the filter presence
 * status they report, the id and name of the filter they hold, and an availability flag. Fields
 * start at null, 0 or false and change only through the setters. This class does not keep filterId
 * and filterName consistent with filterPresenceStatus.
 */
package org.galvirio.ccs.subsystems.fcs;

import java.io.Serializable;

/**
 * The two latches of the autochanger and the filter they hold.
 */
public class StatusDataPublishedByAutochangerTwoLatches implements Serializable {

    private static final long serialVersionUID = 1L;

    private FcsEnumerations.LockStatus lockStatus;
    private FcsEnumerations.FilterPresenceInLatchStatus filterPresenceStatus;
    /**
     * Zero until set; as an int it cannot mark absence with null the way filterName can.
     */
    private int filterId;
    private String filterName;
    private boolean available;

    public FcsEnumerations.LockStatus getLockStatus() {
        return lockStatus;
    }

    public void setLockStatus(FcsEnumerations.LockStatus lockStatus) {
        this.lockStatus = lockStatus;
    }

    public FcsEnumerations.FilterPresenceInLatchStatus getFilterPresenceStatus() {
        return filterPresenceStatus;
    }

    public void setFilterPresenceStatus(FcsEnumerations.FilterPresenceInLatchStatus filterPresenceStatus) {
        this.filterPresenceStatus = filterPresenceStatus;
    }

    public int getFilterId() {
        return filterId;
    }

    public void setFilterId(int filterId) {
        this.filterId = filterId;
    }

    public String getFilterName() {
        return filterName;
    }

    public void setFilterName(String filterName) {
        this.filterName = filterName;
    }

    public boolean isAvailable() {
        return available;
    }

    public void setAvailable(boolean available) {
        this.available = available;
    }

    @Override
    public String toString() {
        // Prints all five fields, so a filterName left null shows as filterName=null.
        return "StatusDataPublishedByAutochangerTwoLatches[" + "lockStatus=" + lockStatus + ", " + "filterPresenceStatus=" + filterPresenceStatus + ", " + "filterId=" + filterId + ", " + "filterName=" + filterName + ", " + "available=" + available + "]";
    }
}
