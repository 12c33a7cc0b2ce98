/*
 * A test module that exposes min and max as one configuration parameter, a two-element int array.
 * getMinMax returns a new array on each call, so changing that array leaves the module unchanged.
 * setMinMax copies the elements back.
 */
package org.galvirio.ccs.node_building;

import org.galvirio.ccs.framework.Module;
import org.galvirio.ccs.framework.annotations.ConfigChanger;

/** A module whose parameter minMax is an int array {min, max}. */
public class ModuleWithStructParms extends Module {

    private int min;
    private int max;

    public ModuleWithStructParms(String name, int min, int max) {
        super(name);
        this.min = min;
        this.max = max;
    }

    public int getMin() {
        return min;
    }

    public int getMax() {
        return max;
    }

    public int[] getMinMax() {
        return new int[]{min, max};
    }

    @ConfigChanger
    public void setMinMax(int[] minMax) {
        // Only indexes 0 and 1 are read. A shorter array throws ArrayIndexOutOfBoundsException,
        // and any extra elements are ignored.
        min = minMax[0];
        max = minMax[1];
    }

    @Override
    public String toString() {
        return getName() + " min " + min + " max " + max;
    }
}
