// Stand-in for a connection to the trending database's server (not in the tree): it reads the
// store kept by the stand-in TrendingClientService, the latest value the bus carried for each
// data path "<agent>/<key>".
package org.galvirio.ccs.localdb.utils;

import java.util.Collections;
import java.util.Map;

import org.galvirio.ccs.localdb.statusdb.server.TrendingData;

public class TrendingConnectionUtils {

    private final Map<String, Double> latest;

    public TrendingConnectionUtils(Map<String, Double> latest) {
        this.latest = latest;
    }

    /** The latest datum stored for the path, or null if the path has none. */
    public TrendingData getLatestData(String path) {
        Double v = latest.get(path);
        return v == null ? null : new TrendingData(Collections.singletonMap("value", v));
    }
}
