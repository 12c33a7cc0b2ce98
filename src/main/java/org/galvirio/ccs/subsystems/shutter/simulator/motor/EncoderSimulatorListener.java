package org.galvirio.ccs.subsystems.shutter.simulator.motor;

import java.util.List;

/**
 * This interface provides a notification of when encoder data is available from
 * a simulator.
 */
public interface EncoderSimulatorListener {

    /**
     * Called with the motor positions once a simulator has encoder data ready.
     */
    void encoderSimulatorReady(List<MotorPosition> list);
}
