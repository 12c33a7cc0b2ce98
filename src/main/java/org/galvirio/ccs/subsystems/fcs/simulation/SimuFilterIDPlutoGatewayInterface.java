/*
 * Lets a simulated Pluto gateway pose a filter ID by setting six digital sensors, one per bit,
 * through replaceSensorValue, then refreshing them once with updateFilterIDSensors.
 */
package org.galvirio.ccs.subsystems.fcs.simulation;

import java.util.List;

import org.galvirio.ccs.command.annotations.Command;
import org.galvirio.ccs.subsystems.fcs.DigitalSensor;

public interface SimuFilterIDPlutoGatewayInterface {

    void replaceSensorValue(DigitalSensor sensor, boolean value);
    
    List<DigitalSensor> getFilterIDSensors();
    
    void updateFilterIDSensors();

    @Command(type = Command.CommandType.ACTION, level = 1, description = "Simulates that filterID value in decimal format is the value given as argument")
    public default void simulateFilterID(int decimal) {
        // Values outside 0 to 63 are rejected before any sensor changes.
        if (decimal < 0 || decimal > 63) {
            throw new IllegalArgumentException("decimal=" + decimal + " should be >=0 and < 64 because filterID is coded on 6 bits.");
        }
        for (int i = 0; i < 6; i++) {
            // Sensor i is driven by bit i, inverted, so a 1 bit sets it false. Example: 5 =
            // 0b000101 sets sensors 0 and 2 false and sensors 1, 3, 4 and 5 true. The sensor list
            // needs at least six entries.
            boolean bitIsOne = (((decimal >> i) & 1) == 1);

            if (bitIsOne) {
                replaceSensorValue(getFilterIDSensors().get(i), false);
            } else {
                replaceSensorValue(getFilterIDSensors().get(i), true);
            }

        }
        updateFilterIDSensors();

    }

}
