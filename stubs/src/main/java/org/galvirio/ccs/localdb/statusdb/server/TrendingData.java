// Stand-in for a datum of the trending database (its server is not in the tree): the values
// stored for one data path at one time, by name ("value" for the datum itself).
package org.galvirio.ccs.localdb.statusdb.server;

import java.util.Map;

public class TrendingData {

    private final Map<String, Double> values;

    public TrendingData(Map<String, Double> values) {
        this.values = values;
    }

    /** The stored value of that name, or NaN. */
    public double getValue(String name) {
        Double v = values.get(name);
        return v == null ? Double.NaN : v;
    }
}
