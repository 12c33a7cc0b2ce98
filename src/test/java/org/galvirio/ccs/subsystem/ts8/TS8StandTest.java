/*
 * Boots the TS8 and SimTestStand subsystems with a console agent, sets header keywords on one CCD
 * over the bus, and reads them back with printHeaders. The test-stand state reaches the headers
 * some time after it is set, so the test polls printHeaders for up to 10 s until TSVOLTS shows the
 * 5 V set on the test stand. It then checks the printed layout, that keywords stay with their own
 * CCD, and that an unknown CCD name is refused.
 */
package org.galvirio.ccs.subsystem.ts8;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.galvirio.ccs.Agent;
import org.galvirio.ccs.BootUtils;
import org.galvirio.ccs.Subsystem;
import org.galvirio.ccs.bus.data.AgentInfo;
import org.galvirio.ccs.bus.messages.CommandRequest;
import org.galvirio.ccs.messaging.CcsTestCaseTemplate;
import org.galvirio.ccs.messaging.ConcurrentMessagingUtils;
import org.junit.jupiter.api.Test;

/** The TS8 stand and the test-stand stand-in, booted from their descriptions, driven over the bus. */
public class TS8StandTest extends CcsTestCaseTemplate {

    @Test
    public void headersTakeTheKeywordsSetAndTheTestStandState() throws Exception {
        Subsystem ts8 = BootUtils.getSubsystemFromFile("TS8");
        Subsystem ts = BootUtils.getSubsystemFromFile("SimTestStand");
        Agent console = new Agent("ts8-console", AgentInfo.AgentType.CONSOLE);
        ts8.startAgent();
        ts.startAgent();
        console.startAgent();
        try {
            ConcurrentMessagingUtils cmu = new ConcurrentMessagingUtils(console.getMessagingAccess());
            cmu.sendSynchronousCommand(new CommandRequest("ts/keithley", "setVoltage 5"));
            // The trailing flag places the keyword: FILTER, given true, prints after the Extended
            // header line, while RUNNUM, given false below, prints just before it.
            cmu.sendSynchronousCommand(new CommandRequest("ts8/main", "setCCDHeader R00.Reb0.S01 FILTER r true"));
            cmu.sendSynchronousCommand(new CommandRequest("ts8/main", "setHeader RUNNUM 12 false"));
            cmu.sendSynchronousCommand(new CommandRequest("ts8/main", "setMeasuredCCDTemperature R00.Reb0.S01 -95.5"));
            long end = System.currentTimeMillis() + 10_000;
            String headers;
            // The assignment inside the loop condition keeps the latest headers, so the failure
            // message can show them.
            while (!(headers = (String) cmu.sendSynchronousCommand(new CommandRequest("ts8/main", "printHeaders R00.Reb0.S01"))).contains("TSVOLTS = 5.0")) {
                assertTrue(System.currentTimeMillis() < end, "no test-stand volts in\n" + headers);
                Thread.sleep(100);
            }
            assertTrue(headers.contains("RUNNUM = 12\nExtended header of R00.Reb0.S01\n"), headers);
            // The measured temperature prints as CCDTEMP with its comment, just ahead of FILTER at
            // the very end.
            assertTrue(headers.endsWith("CCDTEMP = -95.5 / Measured temperature of the CCD (C)\nFILTER = r\n"), headers);
            // the keywords set on one CCD are not another's
            headers = (String) cmu.sendSynchronousCommand(new CommandRequest("ts8/main", "printHeaders R00.Reb2.S22"));
            // This CCD got no keywords, so its output ends right at its own Extended header line.
            assertTrue(headers.endsWith("Extended header of R00.Reb2.S22\n"), headers);
            // A command naming R00.Reb0.S30 must throw from sendSynchronousCommand.
            assertThrows(Exception.class, () -> cmu.sendSynchronousCommand(new CommandRequest("ts8/main", "setCCDHeader R00.Reb0.S30 FILTER r true")));
        } finally {
            // Agents are stopped in the reverse of their start order.
            console.shutdownAgent();
            ts.shutdownAgent();
            ts8.shutdownAgent();
        }
    }
}
