package org.galvirio.ccs.drivers.lighthouse;

import static org.junit.jupiter.api.Assertions.assertThrows;

import java.lang.reflect.Proxy;
import java.util.EnumSet;

import org.galvirio.ccs.drivers.commons.DriverException;
import org.junit.jupiter.api.Test;

public class ClientTest {

    @Test
    public void failedRecordReadIsADriverException() throws Exception {
        Hardware hw = (Hardware) Proxy.newProxyInstance(Hardware.class.getClassLoader(), new Class<?>[]{Hardware.class},
            (proxy, method, args) -> {
                switch (method.getName()) {
                case "readChannelType": return ((DataChannel) args[0]).getType();
                case "readChannelUnits": return ((DataChannel) args[0]).getUnits();
                case "channelIsEnabled": return true;
                case "readDeviceFlags": return EnumSet.noneOf(DeviceFlag.class);
                case "readRecordCount": return 3;
                case "readRecord": throw new DriverException("no reply");
                case "readDeviceMapVersion": return 1;
                default: return null;
                }
            });
        Client client = new Client(hw);
        assertThrows(DriverException.class, () -> client.getRecordsByIndex(0, 0));
    }
}
