/*
 * Carries the outcome of a setFilter move by adding the slot reached and the linear encoder
 * reading to the filter name and type held by the parent record. The constructor passes name and
 * type up first, and toString appends its two fields to the parent's text.
 */
package org.galvirio.ccs.subsystem.comcam.filterchanger.data;

import java.io.Serializable;

import org.galvirio.ccs.bus.annotations.DataAttributes;


/**
 * Data class containing information after a setFilter command.
 * 
 */
public class EndSetFilterData extends SetFilterData implements Serializable {

    /**
     * Key for the end-of-move record, matching the parent's start key for the start of the
     * command.
     */
    public static final String endKey = "endSetFilter";
    
    @DataAttributes(description = "slot (1, 2 or 3) of filter moved to", units = "unitless" )
    private final int filterSlot;
    @DataAttributes(description = "linear encoder after move to filter slot", units = "mm" )
    private final double filterPosition;
    
    /**
     * Fixed serialization version; changing it makes Java deserialization reject instances written
     * with the old value.
     */
    private static final long serialVersionUID = -3767531048865573180L;
    
    public EndSetFilterData(String filterName, String filterType, int filterSlot, double filterPosition){
        super(filterName, filterType);
        this.filterSlot = filterSlot;
        this.filterPosition = filterPosition;
    }

    /**
     * @return the filterSlot
     */
    public int getFilterSlot() {
        return filterSlot;
    }

    /**
     * @return the filterPosition
     */
    public double getFilterPosition() {
        return filterPosition;
    }
    
    @Override
    public String toString() {
        return super.toString() + ", filterSlot = " + filterSlot + ", filterPosition = " + filterPosition;
    }
}
