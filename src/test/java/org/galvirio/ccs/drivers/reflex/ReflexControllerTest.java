/*
 * Builds a ReflexController from a register file named by a system property and checks its board
 * slots and full 32-bit register writes.
 */
package org.galvirio.ccs.drivers.reflex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

public class ReflexControllerTest {

    @Test
    public void buildsControlsAndReadsFullRegisters() throws Exception {
        Path regs = Files.createTempFile("reflex", ".txt");
        // Each line holds a register address and its value in hex.
        Files.write(regs, "5 10020000\n6 20000100\n8 40040000\nb 70020105\n1e 1c7\n".getBytes());
        System.setProperty("org.galvirio.ccs.edtcl.registers", regs.toString());
        ReflexController ctl = new ReflexController();
        BoardControl[] controls = ctl.getControls();
        assertEquals(ReflexController.BoardType.BIAS, controls[7].getBoardType());
        assertNull(controls[3]);
        ctl.writeRegister(0x10070001, 0x12345678);
        assertEquals(0x12345678, ctl.readRegister(0x10070001));
        ctl.writeRegister(0x10070002, -2);
        // -2 survives as a full 32-bit value through the bias board's channel 2.
        assertEquals(-2, ((BiasControl) controls[7]).getLVVoltage(2));
    }
}
