package org.galvirio.ccs.subsystem.pathfinder.data;

/**
 * An enumeration of the outlet names. 
 *
 * @noinspection ALL
 */
public enum PathfinderOutlets {
    
    /**
     * Each constant carries its own outlet name, separate from the enum's name().
     */
    PLACEHOLDER1("placeHolder1"), PLACEHOLDER2("placeHolder2");
    
    private String outletName;
    
    PathfinderOutlets(String outletName) {
        this.outletName = outletName;
    }
    
    public String getOutletName() {
        return outletName;
    }
    
}
