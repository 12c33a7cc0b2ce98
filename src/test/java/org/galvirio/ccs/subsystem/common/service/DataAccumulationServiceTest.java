/*
 * Boots the Accumulation subsystem twice under one generated name and checks the count component
 * across the restart. Before any baseline, value and add both give NaN, yet the 2.5 added is kept:
 * after the second boot value is 2.5, and adding 1 gives 3.5.
 */
package org.galvirio.ccs.subsystem.common.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.TimeUnit;

import org.galvirio.ccs.BootUtils;
import org.galvirio.ccs.Subsystem;
import org.galvirio.ccs.bus.states.PhaseState;
import org.galvirio.ccs.messaging.CcsTestCaseTemplate;
import org.galvirio.ccs.stubs.accumulation.Counter;
import org.junit.Test;

/**
 * The accumulation service as described: what is counted before the trending database has a
 * baseline survives a restart, and is then added to the database's value.
 */
public class DataAccumulationServiceTest extends CcsTestCaseTemplate {

    private static Subsystem boot(String name) throws Exception {
        Subsystem s = BootUtils.getSubsystemFromFile("Accumulation", null, name);
        s.startAgent();
        // Waits up to 10 s for OPERATIONAL, so callers look components up only once the subsystem
        // runs.
        assertTrue(s.waitFor(b -> b.isInState(PhaseState.OPERATIONAL), 10, TimeUnit.SECONDS));
        return s;
    }

    @Test
    public void countBeforeBaselineSurvivesRestart() throws Exception {
        String name = genTestName("accumulation");
        Subsystem s = boot(name);
        Counter count = (Counter) s.getComponentLookup().getComponentByPath("count");
        // With no baseline yet the counter reports NaN, and add returns NaN as well, even though
        // the amount is recorded.
        assertTrue(Double.isNaN(count.value()));
        assertTrue(Double.isNaN(count.add(2.5)));
        s.shutdownAgent();

        s = boot(name);
        try {
            count = (Counter) s.getComponentLookup().getComponentByPath("count");
            assertEquals(2.5, count.value(), 0);
            assertEquals(3.5, count.add(1), 0);
        } finally {
            s.shutdownAgent();
        }
    }
}
