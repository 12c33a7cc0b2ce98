package org.galvirio.ccs.subsystem.power.data;

import java.io.Serializable;
import java.util.EnumMap;
import java.util.Map;
import java.util.StringJoiner;

import org.galvirio.ccs.subsystem.common.states.BulkPowerState;

/**
 * The flange power fraction ranges, in percent, of the bulk power states BPF0 to BPF5: each
 * state k is centred on 20 k %, [min, max) being [0, 10), [10, 30), [30, 50), [50, 70),
 * [70, 90) and [90, 101), so that 100 % is BPF5. The other states have no range.
 */
public class BulkPowerStateWrapper implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Map<BulkPowerState, double[]> ranges = new EnumMap<>(BulkPowerState.class);

    public BulkPowerStateWrapper() {
        for (BulkPowerState st : BulkPowerState.values()) {
            int k = getBpfStateNum(st);
            if (k >= 0) {
                ranges.put(st, new double[]{Math.max(0, 20 * k - 10), k == 5 ? 101 : 20 * k + 10});
            }
        }
    }

    /** The number of a state, 0 to 5 for BPF0 to BPF5; -1 for the others and for null. */
    public static int getBpfStateNum(BulkPowerState st) {
        return st == null || !st.name().matches("BPF\\d") ? -1 : st.name().charAt(3) - '0';
    }

    /** The lower bound (included) of a state's range; NaN when it has none. */
    public double getRangeMin(BulkPowerState st) {
        double[] r = ranges.get(st);
        return r == null ? Double.NaN : r[0];
    }

    /** The upper bound (excluded) of a state's range; NaN when it has none. */
    public double getRangeMax(BulkPowerState st) {
        double[] r = ranges.get(st);
        return r == null ? Double.NaN : r[1];
    }

    @Override
    public String toString() {
        StringJoiner sj = new StringJoiner(", ", "BulkPowerStateWrapper{", "}");
        ranges.forEach((st, r) -> sj.add(st + "=[" + r[0] + "," + r[1] + ")"));
        return sj.toString();
    }
}
