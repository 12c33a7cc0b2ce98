/*
 * Feeds shell commands to TestUsbComm through a replaced System.in and checks what it prints to
 * System.out.
 */
package org.galvirio.ccs.drivers.usb;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

public class TestUsbCommTest {

    @Test
    public void writtenBytesAreReadBack() throws Exception {
        // Three bytes are written as hex in two words, then read back in order.
        String shown = run("find 0x1234 0x5678\nopen\nwrite 0a1b 2c\nread 3\nclose\n");
        assertTrue(shown.contains("3 bytes read: 0a 1b 2c"), shown);
    }

    @Test
    public void configurationPowerIsShownInMilliamps() throws Exception {
        String shown = run("find 0x1234 0x5678\nopen\nshowcfg\nclose\n");
        assertTrue(shown.contains("Maximum power    : 100 mA"), shown);
    }

    /** Runs the shell over the given input lines and returns what it printed. */
    private static String run(String input) throws Exception {
        // The real streams are saved and restored in finally so later tests keep the console.
        InputStream in = System.in;
        PrintStream out = System.out;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        System.setIn(new ByteArrayInputStream(input.getBytes()));
        // Autoflush is on so each println reaches the buffer.
        System.setOut(new PrintStream(bytes, true));
        try {
            new TestUsbComm(false).run();
        } finally {
            System.setIn(in);
            System.setOut(out);
        }
        // The output is decoded with the platform default charset.
        return bytes.toString();
    }
}
