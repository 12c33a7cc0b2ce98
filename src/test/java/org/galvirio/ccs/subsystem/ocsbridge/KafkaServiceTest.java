/*
 * Boots the Kafka republisher and a trending test publisher from their descriptions, then polls
 * the bridge's recorded text for the trendingTest topic. Every 200 ms, for up to 20 s, it extracts
 * the sequence numbers of records carrying a temperature. At least two are required, and they must
 * rise strictly. It also checks which agents the service follows and that heartbeats were
 * recorded.
 */
package org.galvirio.ccs.subsystem.ocsbridge;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Assert;
import org.junit.Test;
import org.galvirio.ccs.BootUtils;
import org.galvirio.ccs.Subsystem;
import org.galvirio.ccs.camera.kafka.avro.KafkaBridge;

/** The republisher, booted as the program does, sends the publisher's temperature to Kafka. */
public class KafkaServiceTest {

    @Test
    public void routedTemperatureIsPublishedWithRisingSequenceNumbers() throws Exception {
        Subsystem kafka = BootUtils.getSubsystemFromFile("KafkaService");
        Subsystem publisher = BootUtils.getSubsystemFromFile("TrendingTestPublisher");
        // The republisher starts before the publisher.
        kafka.startAgent();
        publisher.startAgent();
        try {
            KafkaBridge bridge = (KafkaBridge) kafka.getComponentLookup().getComponentByPath("salKafkaBridge");
            List<Integer> seq = new ArrayList<>();
            long deadline = System.currentTimeMillis() + 20000;
            while (seq.size() < 2 && System.currentTimeMillis() < deadline) {
                Thread.sleep(200);
                // The whole record text is rescanned each round, so the list is rebuilt from
                // scratch instead of collecting duplicates.
                seq.clear();
                // Without DOTALL, "." does not cross line breaks, so the sequence number and the
                // temperature must sit on the same line of the record text.
                Matcher m = Pattern.compile("\"private_seqNum\": (\\d+).*\"temperature\": -?\\d")
                        .matcher(bridge.getRecords("lsst.sal.MTCamera.trendingTest"));
                while (m.find()) {
                    seq.add(Integer.valueOf(m.group(1)));
                }
            }
            Assert.assertTrue("records published: " + seq, seq.size() >= 2);
            // Each sequence number must be strictly greater than the one before it.
            for (int i = 1; i < seq.size(); i++) {
                Assert.assertTrue(seq.get(i) > seq.get(i - 1));
            }
            // The exact string, trailing space included, must list only the test publisher.
            Assert.assertEquals("trending-test ", ((KafkaService) kafka).getRelevantAgents());
            Assert.assertFalse(bridge.getRecords("lsst.sal.MTCamera.heartbeat").isEmpty());
        } finally {
            // Shut down in the reverse of start order.
            publisher.shutdownAgent();
            kafka.shutdownAgent();
        }
    }
}
