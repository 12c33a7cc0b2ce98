package org.galvirio.ccs.subsystem.refrig;

import static org.junit.Assert.assertEquals;

import java.io.DataInputStream;
import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

/** The power forwarder, run as its program, sends the meter's readings to the DAQ node. */
public class RefrigPowerTest {

    @Test(timeout = 30000)
    public void sendsTheMeterReadings() throws Exception {
        // The listener is bound before the child process is launched, so it is already in place
        // when the child connects.
        try (ServerSocket server = new ServerSocket(RefrigPower.POWER_PORT)) {
            Process p = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                    "-cp", System.getProperty("java.class.path"), RefrigPower.class.getName(), "127.0.0.1")
                    .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            try (Socket s = server.accept(); DataInputStream in = new DataInputStream(s.getInputStream())) {
                float power;
                float volts;
                // Records before the 100 one are skipped, but each must still carry POWER_ID; if
                // 100 never arrives, the 30 s test timeout ends the loop.
                do {
                    assertEquals(RefrigPower.POWER_ID, in.readInt());
                    power = in.readFloat();
                    volts = in.readFloat();
                } while (power != 100f);
                assertEquals(120f, volts, 0);
            } finally {
                // The child JVM is destroyed in finally, so it does not outlive a failed assert or
                // a timeout.
                p.destroy();
            }
        }
    }
}
