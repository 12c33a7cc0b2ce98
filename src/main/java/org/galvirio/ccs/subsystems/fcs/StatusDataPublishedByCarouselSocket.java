/*
 * Carries one carousel socket's published state: its id, the clamp state, the id and name of its
 * filter, whether it is at standby, and whether it is available. Every field changes only through
 * its setter and starts at 0, null or false. A snapshot published before setSocketID is called
 * therefore reports socket 0.
 */
package org.galvirio.ccs.subsystems.fcs;

import java.io.Serializable;

/**
 * A socket of the carousel: its clamps, its filter and whether it is at standby.
 */
public class StatusDataPublishedByCarouselSocket implements Serializable {

    private static final long serialVersionUID = 1L;

    private int socketID;
    /**
     * Null until set, and toString then prints clampsState=null.
     */
    private FcsEnumerations.FilterClampState clampsState;
    /**
     * Zero until set; the class does not tie it to filterName.
     */
    private int filterID;
    private String filterName;
    private boolean atStandby;
    private boolean available;

    public int getSocketID() {
        return socketID;
    }

    public void setSocketID(int socketID) {
        this.socketID = socketID;
    }

    public FcsEnumerations.FilterClampState getClampsState() {
        return clampsState;
    }

    public void setClampsState(FcsEnumerations.FilterClampState clampsState) {
        this.clampsState = clampsState;
    }

    public int getFilterID() {
        return filterID;
    }

    public void setFilterID(int filterID) {
        this.filterID = filterID;
    }

    public String getFilterName() {
        return filterName;
    }

    public void setFilterName(String filterName) {
        this.filterName = filterName;
    }

    public boolean isAtStandby() {
        return atStandby;
    }

    public void setAtStandby(boolean atStandby) {
        this.atStandby = atStandby;
    }

    public boolean isAvailable() {
        return available;
    }

    public void setAvailable(boolean available) {
        this.available = available;
    }

    @Override
    public String toString() {
        // Prints all six fields in declaration order.
        return "StatusDataPublishedByCarouselSocket[" + "socketID=" + socketID + ", " + "clampsState=" + clampsState + ", " + "filterID=" + filterID + ", " + "filterName=" + filterName + ", " + "atStandby=" + atStandby + ", " + "available=" + available + "]";
    }
}
