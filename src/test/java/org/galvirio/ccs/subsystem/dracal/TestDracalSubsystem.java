/*
 * Boots a sensor subsystem that runs an example script as a child process and publishes what it
 * prints. One test listens on the status bus from a console agent for a message whose two sensor
 * values differ by exactly 2. The other test finds the script by its command line, destroys it,
 * and expects the sensor device to go offline or the script to be started again.
 */
package org.galvirio.ccs.subsystem.dracal;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.junit.Assert;
import org.junit.Test;
import org.galvirio.ccs.Agent;
import org.galvirio.ccs.BootUtils;
import org.galvirio.ccs.Subsystem;
import org.galvirio.ccs.bus.data.AgentInfo;
import org.galvirio.ccs.bus.data.KeyValueData;
import org.galvirio.ccs.bus.messages.StatusSubsystemData;
import org.galvirio.ccs.messaging.CcsTestCaseTemplate;
import org.galvirio.ccs.monitor.Device;

/**
 * The Dracal agent publishes the readings its script prints: channel 3 and channel 5 of one
 * line differ by 2.
 */
public class TestDracalSubsystem extends CcsTestCaseTemplate {

    @Test
    public void publishesTheValuesItsScriptPrints() throws Exception {
        Agent listener = new Agent("dracal-listener", AgentInfo.AgentType.CONSOLE);
        Map<String, Double> seen = new ConcurrentHashMap<>();
        listener.startAgent();
        // The listener is added before the subsystem boots, so its first published lines can be
        // seen.
        listener.getMessagingAccess().addStatusMessageListener(m -> {
            // Only status data from the subsystem's agent is read, and each message's key/value
            // pairs are collected into a map.
            if (m instanceof StatusSubsystemData && m.getOriginAgentInfo().getName().equals("Dracal")) {
                Map<String, Double> values = new ConcurrentHashMap<>();
                for (KeyValueData d : ((StatusSubsystemData) m).getEncodedData()) {
                    values.put(d.getKey(), (Double) d.getValue());
                }
                // A message counts only if temperature minus pressure is exactly 2.0, for example
                // 7.0 and 5.0; then all of its values are kept.
                if (values.get("sensor/temperature") - values.get("sensor/pressure") == 2.0) {
                    seen.putAll(values);
                }
            }
        });
        Subsystem s = BootUtils.getSubsystemFromFile("Dracal");
        s.startAgent();
        try {
            long end = System.currentTimeMillis() + 10000;
            while (seen.isEmpty() && System.currentTimeMillis() < end) {
                Thread.sleep(100);
            }
            Assert.assertFalse("no line of the script published", seen.isEmpty());
            // The pressure in the kept message must lie between 3.0 and 12.0 inclusive.
            Assert.assertTrue(seen.get("sensor/pressure") >= 3.0 && seen.get("sensor/pressure") <= 12.0);
        } finally {
            s.shutdownAgent();
            listener.shutdownAgent();
        }
    }

    /** When its script ends, the device goes offline (so that the monitor starts it again), not on reading NaN. */
    @Test
    public void goesOfflineWhenItsScriptEnds() throws Exception {
        // Scripts already running before this boot are excluded, so only the one this subsystem
        // starts is counted.
        List<Long> before = scripts();
        Subsystem s = BootUtils.getSubsystemFromFile("Dracal");
        s.startAgent();
        try {
            Device sensor = (Device) s.getComponentLookup().getComponentByPath("sensor");
            long end = System.currentTimeMillis() + 10000;
            while (before.containsAll(scripts()) && System.currentTimeMillis() < end) {
                Thread.sleep(100);
            }
            List<Long> first = scripts();
            first.removeAll(before);
            // Exactly one new script must appear. Its pid is added to before, so a restarted
            // script shows up as another new pid.
            Assert.assertEquals(1, first.size());
            before.addAll(first);
            // If the process is already gone, ProcessHandle.of is empty and nothing is destroyed.
            ProcessHandle.of(first.get(0)).ifPresent(ProcessHandle::destroy);
            end = System.currentTimeMillis() + 10000;
            // Offline, or already started again by the monitor
            while (sensor.isOnline() && before.containsAll(scripts()) && System.currentTimeMillis() < end) {
                Thread.sleep(50);
            }
            // Fails only if the device is still online and no new script has appeared.
            Assert.assertFalse("still online with its script gone", sensor.isOnline() && before.containsAll(scripts()));
        } finally {
            s.shutdownAgent();
        }
    }

    /**
     * Lists child processes of this JVM whose command line contains the example script's name.
     * Where the command line is not available, orElse("") keeps that process out.
     */
    private static List<Long> scripts() {
        return ProcessHandle.current().children()
                .filter(p -> p.info().commandLine().orElse("").contains("exampleDracalScript.sh"))
                .map(ProcessHandle::pid).collect(Collectors.toList());
    }
}
