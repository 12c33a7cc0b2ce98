/*
 * Boots the Chiller description, sets flow and tank pressure to values with a 5 in the hundredths,
 * and checks that the control state reports them at one decimal, rounded up: 17.65 becomes 17.7
 * and 26.45 becomes 26.5.
 */
package org.galvirio.ccs.subsystem.refrig;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.galvirio.ccs.BootUtils;
import org.galvirio.ccs.Subsystem;
import org.galvirio.ccs.subsystem.refrig.data.ChillerControlState;

/** The chiller agent's set points, which the chiller reads back to one decimal. */
public class ChillerSetPointTest {

    @Test
    public void aValueWithAHundredthsFiveIsTakenAsTheChillerRoundsIt() throws Exception {
        Subsystem s = BootUtils.getSubsystemFromFile("Chiller", null, "chiller-set-points");
        s.startAgent();
        try {
            // main is looked up by name here, not by path.
            ChillerMain main = (ChillerMain) s.getComponentLookup().getComponentByName("main");
            main.setFlow(17.65);
            main.setTankPressure(26.45);
            ChillerControlState cs = main.getControlState();
            assertEquals(17.7, cs.getFlowSet(), 1e-9);
            assertEquals(26.5, cs.getTankSet(), 1e-9);
        } finally {
            s.shutdownAgent();
        }
    }
}
