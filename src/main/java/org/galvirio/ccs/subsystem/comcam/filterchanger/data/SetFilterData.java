/*
 * Holds the filter name and type for a setFilter command in final fields set once by the
 * constructor. It is the start-of-command record under its start key, and also the base that the
 * end-of-move record extends with slot and position.
 */
package org.galvirio.ccs.subsystem.comcam.filterchanger.data;

import java.io.Serializable;

import org.galvirio.ccs.bus.annotations.DataAttributes;
import org.galvirio.ccs.bus.annotations.DoNotTrend;

/**
 * Data class containing information about the setFilter command.
 * Extended by subclasses that describe a move.
 * 
 */
public class SetFilterData implements Serializable {
    
    public static final String startKey = "startSetFilter";
    
    @DoNotTrend
    @DataAttributes(description = "name of filter requested or moved to", units = "unitless" )
    private final String filterName;
    @DoNotTrend
    @DataAttributes(description = "type of filter requested or moved to", units = "unitless" )
    private final String filterType;
    
    /**
     * Fixed serialization version; changing it makes Java deserialization reject instances written
     * with the old value.
     */
    private static final long serialVersionUID  = 550051988912218391L;
    
    public SetFilterData(String filterName, String filterType) {
        this.filterName = filterName;
        this.filterType = filterType;
    }

    /**
     * @return the filterName
     */
    public String getFilterName() {
        return filterName;
    }

    /**
     * @return the filterType
     */
    public String getFilterType() {
        return filterType;
    }
    
    @Override
    public String toString() {
        // Subclasses append to this text, so changing its format also changes their output.
        return "filterName = " + filterName + ", filterType = " + filterType;
    }
}
