package org.galvirio.ccs.subsystem.power;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.galvirio.ccs.BootUtils;
import org.galvirio.ccs.description.ComponentLookup;
import org.galvirio.ccs.messaging.CcsTestCaseTemplate;
import org.galvirio.ccs.monitor.Monitor;
import org.junit.jupiter.api.Test;

/**
 * The smallest power fraction of the bulk supplies' groups, computed by the monitor from the
 * PDU currents: a group whose current cannot be read is left out.
 */
public class CalcMinPowerFracTest extends CcsTestCaseTemplate {

    @Test
    public void groupWithoutReadingIsLeftOut() {
        QuadBoxMain box = (QuadBoxMain) BootUtils.getSubsystemFromFile("MinPowerFrac");
        box.startAgent();
        try {
            ComponentLookup lookup = box.getComponentLookup();
            Monitor monitor = (Monitor) lookup.getComponentByPath("monitor");
            CalcMinPowerFrac frac = (CalcMinPowerFrac) lookup.getComponentByPath("frac");
            for (String name : new String[]{"ShtrMotor1", "ShtrMotor2", "MpcFan"}) {
                box.setSwitchOn(name, true);
            }
            monitor.update();
            assertEquals(1.0, frac.getValue(), 1e-9);
            box.setSwitchOn("ShtrMotor2", false);
            monitor.update();
            assertEquals(0.0, frac.getValue(), 1e-9);
        } finally {
            box.shutdownAgent();
        }
    }
}
