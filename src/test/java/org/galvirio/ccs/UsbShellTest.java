package org.galvirio.ccs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.galvirio.ccs.bus.data.AgentInfo;
import org.galvirio.ccs.messaging.CcsTestCaseTemplate;
import org.galvirio.ccs.shell.JLineShell;
import org.junit.jupiter.api.Test;

/**
 * The USB library's commands typed at the console, on the stand-in loopback device: what is
 * written to the bulk out endpoint is read from the in endpoint.
 */
public class UsbShellTest extends CcsTestCaseTemplate {

    @Test
    public void bulkWriteIsReadBack() {
        Agent console = new Agent("usb-test-console", AgentInfo.AgentType.CONSOLE);
        console.startAgent();
        // TestUsbLib prints to the System.out it finds when its class is loaded, at the boot.
        PrintStream out = System.out;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        System.setOut(new PrintStream(bytes, true));
        Subsystem usb;
        try {
            usb = BootUtils.getSubsystemFromFile("UsbShell");
        } finally {
            System.setOut(out);
        }
        usb.startAgent();
        JLineShell shell = new JLineShell(new Main.BusCommandSet(console), "");
        try {
            assertEquals("OK", shell.execute("usb-shell/usb connect 0x1234 0x5678 \"\" 0"));
            assertEquals("OK", shell.execute("usb-shell/usb claim 0 true"));
            assertEquals("OK", shell.execute("usb-shell/usb writebulk 0x02 1000 0x11 0x22"));
            assertEquals("OK", shell.execute("usb-shell/usb readbulk 0x81 2 1000"));
            assertTrue(bytes.toString().contains("2 bytes read: 11 22"), bytes.toString());
        } finally {
            shell.execute("usb-shell/usb disconnect");  // releases the interface for other tests
            usb.shutdownAgent();
            console.shutdownAgent();
        }
    }
}
