/*
 * Boots the Example subsystem, hands e03 a text value that isn't a number, then polls the signal
 * component until its DC level turns positive and later equals e03's offset.
 */
package org.galvirio.ccs.example.e02;

import org.junit.Assert;
import org.junit.Test;
import org.galvirio.ccs.BootUtils;
import org.galvirio.ccs.Subsystem;
import org.galvirio.ccs.bus.ValueNotification;
import org.galvirio.ccs.messaging.CcsTestCaseTemplate;
import org.galvirio.ccs.subsystem.common.SignalGenerator;

/** In Example, the negative signal values published raise e03's offset, which becomes the signal's DC level. */
public class OffsetExampleTest extends CcsTestCaseTemplate {

    @Test
    public void negativeValuesRaiseTheSignalsOffset() throws Exception {
        Subsystem example = BootUtils.getSubsystemFromFile("Example");
        example.startAgent();
        try {
            main_e03 e03 = (main_e03) example.getComponentLookup().getComponentByPath("e03");
            SignalGenerator signal = (SignalGenerator) example.getComponentLookup().getComponentByPath("signal");
            e03.processStatusInfo(new ValueNotification("text", "not a number"));
            // One deadline covers both waits, 20 seconds in all.
            long deadline = System.currentTimeMillis() + 20000;
            while (signal.getDc() <= 0) {
                Assert.assertTrue("no offset sent", System.currentTimeMillis() < deadline);
                Thread.sleep(100);
            }
            Assert.assertTrue(e03.offset > 0);
            // The DC may lag the offset, so equality is polled rather than checked once.
            while (signal.getDc() != e03.offset) {
                Assert.assertTrue("offset " + e03.offset + " not the signal's DC " + signal.getDc(), System.currentTimeMillis() < deadline);
                Thread.sleep(100);
            }
        } finally {
            // Shut down in finally so a failed wait doesn't leave the agent running.
            example.shutdownAgent();
        }
    }
}
