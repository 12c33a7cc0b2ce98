package org.galvirio.ccs.subsystem.power;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.galvirio.ccs.subsystem.common.states.BulkPowerState;
import org.galvirio.ccs.subsystem.power.data.BulkPowerStateWrapper;
import org.junit.jupiter.api.Test;

/**
 * The bulk power state of a flange power fraction: one state per 20 % step, with a dead band at
 * each boundary that keeps the last state.
 */
public class MkFlangeStateTest {

    private final MkFlangeState map = new MkFlangeState();
    private final BulkPowerStateWrapper ranges = new BulkPowerStateWrapper();

    @Test
    public void oneStatePerStepAndDeadBand() {
        BulkPowerState[] bpf = {BulkPowerState.BPF0, BulkPowerState.BPF1, BulkPowerState.BPF2,
            BulkPowerState.BPF3, BulkPowerState.BPF4, BulkPowerState.BPF5};
        BulkPowerState st = BulkPowerState.BPF0;
        for (int k = 1; k <= 5; k++) {
            st = map.mapFlangePower(ranges, 0.2 * k, st);
            assertEquals(bpf[k], st);
        }
        for (int k = 4; k >= 0; k--) {
            st = map.mapFlangePower(ranges, 0.2 * k, st);
            assertEquals(bpf[k], st);
        }
        // Just past the 30 % boundary, back or forth, the last state stays; further, it changes.
        assertEquals(BulkPowerState.BPF2, map.mapFlangePower(ranges, 0.2998, BulkPowerState.BPF2));
        assertEquals(BulkPowerState.BPF1, map.mapFlangePower(ranges, 0.2990, BulkPowerState.BPF2));
        assertEquals(BulkPowerState.BPF1, map.mapFlangePower(ranges, 0.3002, BulkPowerState.BPF1));
        assertEquals(BulkPowerState.BPF2, map.mapFlangePower(ranges, 0.3010, BulkPowerState.BPF1));
    }
}
