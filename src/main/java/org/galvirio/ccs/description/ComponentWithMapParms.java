/*
 * Holds a min/max pair read from a map with the keys "min" and "max". The constructor goes through
 * setMinMax, so construction and later changes pass the same checks: first the ordering check,
 * then the per-bound checks in setMin and setMax.
 */
package org.galvirio.ccs.description;

import java.util.Map;

import org.galvirio.ccs.framework.annotations.ConfigChanger;

/**
 * Simple class to use for tests that has a Map of values as a configuration
 * value.
 *
 */
public class ComponentWithMapParms {

    int min;
    int max;

    public ComponentWithMapParms(String name, Map<String, Integer> minMax) {
        setMinMax(minMax);
    }

    final void setMin(int min) {
        if (min < 0) {
            throw new IllegalArgumentException("min should be positive");
        }
        this.min = min;
    }

    final void setMax(int max) {
        if (max > 2048) {
            throw new IllegalArgumentException("max should be less than 2048");
        }
        this.max = max;
    }

    @ConfigChanger
    final public void setMinMax(Map<String, Integer> changes) {
        // A missing "min" or "max" key gives null, and unboxing it to int throws
        // NullPointerException.
        int valMin = changes.get("min");
        int valMax = changes.get("max");

        // For example, min=30 and max=20 is rejected here, while min=10 and max=3000 passes this
        // check and is then rejected by setMax.
        if (valMin > valMax) {
            throw new IllegalArgumentException("max less that min");
        }
        setMin(valMin);
        setMax(valMax);
    }

    public int getMin() {
        return min;
    }

    public int getMax() {
        return max;
    }

    @Override
    public String toString() {
        final StringBuffer sb = new StringBuffer("ModuleWithMapParms{");
        sb.append("min=").append(min);
        sb.append(", max=").append(max);
        sb.append('}');
        return sb.toString();
    }
}
