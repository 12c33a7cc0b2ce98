/*
 * Holds one filter's configuration and its tracked location. Id, family, weight and starting
 * socket come from configuration. The filter manager reads the socket name at init to put the id
 * into that socket. The location is kept in software through setFilterLocation and starts as
 * UNKNOWN.
 */
package org.galvirio.ccs.subsystems.fcs;

import org.galvirio.ccs.commons.annotations.ConfigurationParameter;
import org.galvirio.ccs.commons.annotations.LookupName;
import org.galvirio.ccs.subsystems.fcs.FcsEnumerations.FilterFamily;
import org.galvirio.ccs.subsystems.fcs.common.FilterLocation;

/**
 * A filter: its id (read by the filter identificator, 1 to 63), family and weight, and the
 * socket of the carousel it is stored in at start; for the oldest generation's filter changer,
 * where it is known to be.
 */
public class Filter {

    @LookupName
    protected String name;

    /**
     * 1..63 is every value six sensor bits can give except 0, which a socket uses to mean it holds
     * no filter.
     */
    @ConfigurationParameter(range = "1..63", description = "Id of the filter, read by the filter identificator", units = "unitless", category = "filters")
    protected volatile int filterID;

    @ConfigurationParameter(description = "Family of the filter", units = "unitless", category = "filters")
    protected volatile FilterFamily family;

    @ConfigurationParameter(description = "Weight of the filter", units = "kg", category = "filters")
    protected volatile double weight;

    /**
     * Empty means no socket receives the filter at init; a non-empty name must match a socket of
     * the carousel.
     */
    @ConfigurationParameter(description = "Socket of the carousel where the filter is at start", units = "unitless", category = "filters")
    protected volatile String socketName = "";

    /**
     * Not configured: it changes only through setFilterLocation, and the is... queries compare
     * against it.
     */
    private volatile FilterLocation filterLocation = FilterLocation.UNKNOWN;

    public String getName() {
        return name;
    }

    public int getFilterID() {
        return filterID;
    }

    public FilterFamily getFamily() {
        return family;
    }

    public double getWeight() {
        return weight;
    }

    public String getSocketName() {
        return socketName;
    }

    public FilterLocation getFilterLocation() {
        return filterLocation;
    }

    public void setFilterLocation(FilterLocation filterLocation) {
        this.filterLocation = filterLocation;
    }

    /**
     * Each test compares against a different single value, so at most one of them is true.
     */
    public boolean isOnCarousel() {
        return filterLocation == FilterLocation.ONCAROUSEL;
    }

    public boolean isOnAutoChanger() {
        return filterLocation == FilterLocation.ONAUTOCHANGER;
    }

    public boolean isOut() {
        return filterLocation == FilterLocation.OUT;
    }

    public boolean isUnknown() {
        return filterLocation == FilterLocation.UNKNOWN;
    }

    @Override
    public String toString() {
        // The family prints as null when it is not configured.
        return name + "(id=" + filterID + ", family=" + family + ")";
    }
}
