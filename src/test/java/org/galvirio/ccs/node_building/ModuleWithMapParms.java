/*
 * A test module that exposes min and max as one configuration parameter in map form. getMinMax
 * builds a map with min inserted before max, and setMinMax, marked as a config changer, reads both
 * keys back into the fields.
 */
package org.galvirio.ccs.node_building;

import java.util.LinkedHashMap;
import java.util.Map;

import org.galvirio.ccs.framework.Module;
import org.galvirio.ccs.framework.annotations.ConfigChanger;

/** A module whose parameter minMax is a map {@code [min:..,max:..]}. */
public class ModuleWithMapParms extends Module {

    /**
     * The fields are stored as long but exposed through int getters, which truncate by cast.
     */
    long min;
    long max;

    public ModuleWithMapParms(String name, long min, long max) {
        super(name);
        this.min = min;
        this.max = max;
    }

    public int getMin() {
        return (int) min;
    }

    public int getMax() {
        return (int) max;
    }

    public Map<String, Integer> getMinMax() {
        Map<String, Integer> m = new LinkedHashMap<>();
        m.put("min", getMin());
        m.put("max", getMax());
        return m;
    }

    @ConfigChanger
    public void setMinMax(Map<String, Integer> minMax) {
        // If either key is missing, the map gives null, and unboxing null into the long field
        // throws NullPointerException.
        min = minMax.get("min");
        max = minMax.get("max");
    }

    @Override
    public String toString() {
        return getName() + " min " + min + " max " + max;
    }
}
