/*
 * Opens an Optidrive and checks that the control word gates output frequency, that status and
 * parameters read back, and that bad reads and status writes are refused.
 */
package org.galvirio.ccs.drivers.optidrive;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

public class OptidriveTest {

    @AfterEach
    public void clear() {
        System.clearProperty("org.galvirio.ccs.optidrive.status24");
    }

    @Test
    public void controlStatusAndParametersOverFtdi() throws Exception {
        // The property for status 24 supplies 35, read back below as drive temperature.
        System.setProperty("org.galvirio.ccs.optidrive.status24", "35");
        Optidrive drive = new Optidrive();
        drive.open(0, "optidrive", 1);
        try {
            drive.setControl(Optidrive.CTRL_FREQUENCY_SETPOINT, 500);
            drive.setControl(Optidrive.CTRL_CONTROL_WORD, 0);
            // With control word 0 the output stays at 0 despite the 500 set point; word 1 lets it
            // reach 500.
            assertEquals(0, drive.getStatus(Optidrive.STAT_OUTPUT_FREQUENCY));
            drive.setControl(Optidrive.CTRL_CONTROL_WORD, 1);
            assertArrayEquals(new short[]{500, 35}, new short[]{drive.getStatus(Optidrive.STAT_OUTPUT_FREQUENCY),
                                                                drive.getStatus(Optidrive.STAT_DRIVE_TEMPERATURE)});
            drive.setParameter(Optidrive.PARM_ACCEL_RAMP_TIME, 42);
            // Two parameters from the minimum speed limit read 0 then 42, so the accel ramp time
            // sits next after it.
            assertArrayEquals(new short[]{0, 42}, drive.getParameters(Optidrive.PARM_MIN_SPEED_LIMIT, 2));
            assertThrows(OptidriveException.class, () -> drive.getStatus(25));
            assertThrows(OptidriveException.class, () -> drive.writeRegister(Optidrive.STAT_DRIVE_TEMPERATURE, 1));
        } finally {
            drive.close();
        }
    }
}
