/*
 * Tests Client twice: over a Hardware proxy whose record read fails, and over ASCIIModbus on an
 * FTDI transport named lighthouse, fed counts by a system property, where alarm settings are
 * round-tripped and a short recording is read back.
 */
package org.galvirio.ccs.drivers.lighthouse;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.EnumSet;
import java.util.List;
import java.util.stream.Collectors;

import org.galvirio.ccs.drivers.commons.DriverException;
import org.junit.jupiter.api.Test;

public class ClientTest {

    @Test
    public void failedRecordReadIsADriverException() throws Exception {
        // A dynamic proxy answers each Hardware call by method name; channel type and units come
        // from the channel passed in.
        Hardware hw = (Hardware) Proxy.newProxyInstance(Hardware.class.getClassLoader(), new Class<?>[]{Hardware.class},
            (proxy, method, args) -> {
                switch (method.getName()) {
                case "readChannelType": return ((DataChannel) args[0]).getType();
                case "readChannelUnits": return ((DataChannel) args[0]).getUnits();
                case "channelIsEnabled": return true;
                case "readDeviceFlags": return EnumSet.noneOf(DeviceFlag.class);
                case "readRecordCount": return 3;
                // Three records are reported but reading one fails, so the exception asserted
                // below comes from the record read.
                case "readRecord": throw new DriverException("no reply");
                case "readDeviceMapVersion": return 1;
                // Every other method returns null.
                default: return null;
                }
            });
        Client client = new Client(hw);
        assertThrows(DriverException.class, () -> client.getRecordsByIndex(0, 0));
    }

    @Test
    public void recordsOfTheCounterOverFtdi() throws Exception {
        System.setProperty("org.galvirio.ccs.lighthouse.counts", "120,60,30,10,5,1");
        Client client = new Client(new ASCIIModbus(new FTDITransport("lighthouse"), Duration.ofSeconds(1), false));
        try {
            client.clearAllRecords();
            client.setAlarmThreshold(DataChannel.COUNTER_0_5, 70);
            client.setAlarmEnable(DataChannel.COUNTER_0_5, true);
            assertEquals(70, client.getAlarmThreshold(DataChannel.COUNTER_0_5));
            client.setClock(Duration.ofSeconds(2));
            client.startRecording();
            // Records can't be read while recording runs.
            assertThrows(DriverException.class, () -> client.getRecordsByIndex(0, 0));
            // 1.1 s of recording before stopping; at least one record is expected.
            Thread.sleep(1100);
            client.stopRecording();
            List<DataRecord> records = client.getRecordsByIndex(0, 0).collect(Collectors.toList());
            assertTrue(records.size() >= 1);
            // The first record must show 60.0 counts on the 0.5 channel, the second value in the
            // property list.
            assertTrue(records.get(0).toString().contains("0.5 60.0 counts"), records.get(0).toString());
            // TEMP takes no alarm threshold.
            assertThrows(IllegalArgumentException.class, () -> client.setAlarmThreshold(DataChannel.TEMP, 1));
        } finally {
            System.clearProperty("org.galvirio.ccs.lighthouse.counts");
        }
    }
}
