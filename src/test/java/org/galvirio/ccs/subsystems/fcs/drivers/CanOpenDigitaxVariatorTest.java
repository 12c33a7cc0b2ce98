/*
 * Runs the Digitax variator's main with standard output captured and checks the parameter lists it
 * prints, then reads values through anonymous subclasses whose readSDO answers fixed strings
 * instead of the bus.
 */
package org.galvirio.ccs.subsystems.fcs.drivers;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Assert;
import org.junit.Test;

/**
 * The variator's own start: its main prints the parameters of each mode, then all of them.
 */
public class CanOpenDigitaxVariatorTest {

    @Test
    public void mainListsTheParametersOfEachMode() {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Autoflush makes each println reach the buffer, and the finally restores the real stream
        // even if main throws.
        System.setOut(new PrintStream(printed, true));
        try {
            CanOpenDigitaxVariator.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        // Text before the first header is piece 0, so four pieces mean three headers.
        String[] lists = printed.toString().split("List of parameters");
        Assert.assertEquals(4, lists.length);
        Assert.assertTrue(lists[1], lists[1].startsWith(" for mode: VELOCITY\nvl_target_velocity/index=6042/subindex=00/size=2 bytes/SIGNED\n"));
        Assert.assertFalse(lists[1], lists[1].contains("target_torque"));
        Assert.assertTrue(lists[2], lists[2].contains("torque_profile_type/index=6088/subindex=00/size=1 bytes/SIGNED"));
        Assert.assertTrue(lists[3], lists[3].contains("vl_pole_number/index=604D/subindex=00/size=1 bytes/UNSIGNED"));
    }

    @Test
    public void readParameterGivesANegativeTorque() throws Exception {
        CanOpenDigitaxVariator variator = new CanOpenDigitaxVariator("variator", 1000, "3", "SN", null, null) {
            @Override
            public String readSDO(String index, String subindex) {
                // Every index and subindex reads the same answer, which must come back as the
                // signed value -2.
                return "FFFE";
            }
        };
        Assert.assertEquals(-2, variator.readParameter("torque_actual_value"));
    }

    @Test
    public void aFaultedDriveIsNotEnabledWhateverWasCommanded() throws Exception {
        // readSDO answers F for index 6040 and 0218 for any other index.
        CanOpenDigitaxVariator variator = new CanOpenDigitaxVariator("variator", 1000, "3", "SN", null, null) {
            @Override
            public String readSDO(String index, String subindex) {
                // The control word holds the enabling command; the status word shows a fault.
                return index.equals("6040") ? "F" : "0218";
            }
        };
        Assert.assertFalse(variator.isEnable());
    }
}
