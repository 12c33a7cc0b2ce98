/*
 * Boots ComCamFilterChanger and a client agent, keeps the latest pd4n/temperature value published
 * by comcam-fcs, and drives the pd4n stepper with synchronous commands. A 10 mm move is polled
 * until the encoder reads 1000, and that position is saved as motion record 2. After a move of -3,
 * loading record 2 must give a distance of 1000 and a rotation direction of 0. The published
 * temperature must then reach 31.5 within the same 10 s deadline. Both agents shut down in the
 * finally block.
 */
package org.galvirio.ccs.subsystem.comcam.filterchanger;

import static org.junit.Assert.assertTrue;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.galvirio.ccs.Agent;
import org.galvirio.ccs.BootUtils;
import org.galvirio.ccs.Subsystem;
import org.galvirio.ccs.bus.data.AgentInfo.AgentType;
import org.galvirio.ccs.bus.data.KeyValueData;
import org.galvirio.ccs.bus.messages.CommandRequest;
import org.galvirio.ccs.bus.messages.StatusSubsystemData;
import org.galvirio.ccs.messaging.CcsTestCaseTemplate;
import org.galvirio.ccs.messaging.ConcurrentMessagingUtils;
import org.junit.Test;

/** The ComCam filter changer's stepper controller, on the PD4N stand-in. */
public class ComCamFilterChangerTest extends CcsTestCaseTemplate {

    @Test
    public void movesKeepsMotionRecordsAndPublishesTheTemperature() throws Exception {
        Subsystem fcs = BootUtils.getSubsystemFromFile("ComCamFilterChanger");
        Agent client = new Agent("fcs-client", AgentType.SERVICE);
        AtomicReference<Object> temperature = new AtomicReference<>();
        try {
            fcs.startAgent();
            client.startAgent();
            // Listens only to status data from comcam-fcs and keeps the latest value under
            // pd4n/temperature.
            client.getMessagingAccess().addStatusMessageListener(m -> {
                if (m instanceof StatusSubsystemData && m.getOriginAgentInfo().getName().equals("comcam-fcs")) {
                    for (KeyValueData d : ((StatusSubsystemData) m).getEncodedData()) {
                        if (d.getKey().equals("pd4n/temperature")) {
                            temperature.set(d.getValue());
                        }
                    }
                }
            });
            ConcurrentMessagingUtils cmu = new ConcurrentMessagingUtils(client.getMessagingAccess());
            cmu.sendSynchronousCommand(new CommandRequest("comcam-fcs/pd4n", "move 10"));
            // 10 mm at step mode 2: 1000 steps, at 1000 steps a second
            long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
            // The motor may still be running when move returns, so the encoder is polled every 50
            // ms until it reads exactly 1000.
            while (!Integer.valueOf(1000).equals(cmu.sendSynchronousCommand(new CommandRequest("comcam-fcs/pd4n", "readEncoder")))) {
                assertTrue("the move did not end at 1000 steps", System.nanoTime() < end);
                Thread.sleep(50);
            }
            cmu.sendSynchronousCommand(new CommandRequest("comcam-fcs/pd4n", "saveMotionRecord 2"));
            cmu.sendSynchronousCommand(new CommandRequest("comcam-fcs/pd4n", "move -3"));
            // Record 2 is reloaded after the -3 move, so the record read next must hold the saved
            // 1000-step distance.
            cmu.sendSynchronousCommand(new CommandRequest("comcam-fcs/pd4n", "loadMotionRecord 2"));
            String record = (String) cmu.sendSynchronousCommand(new CommandRequest("comcam-fcs/pd4n", "readMotionRecord"));
            // The (?s) flag lets .* span the lines of the multi-line record.
            assertTrue(record, record.matches("(?s).*DISTANCE +1000 .*ROTATION_DIRECTION +0 .*"));

            // A publication made before the channel's first reading carries no value of the device.
            while (!Double.valueOf(31.5).equals(temperature.get())) {
                assertTrue("no temperature 31.5 published, last " + temperature.get(), System.nanoTime() < end);
                Thread.sleep(50);
            }
        } finally {
            client.shutdownAgent();
            fcs.shutdownAgent();
        }
    }
}
