package org.galvirio.ccs.subsystems.fcs.simulation;

import org.galvirio.ccs.command.annotations.Command;
import org.galvirio.ccs.subsystems.fcs.ComplementarySensors;
import org.galvirio.ccs.subsystems.fcs.DigitalSensor;
import org.galvirio.ccs.subsystems.fcs.drivers.PlutoGateway;

/**
 * A simulated safety-PLC gateway: it keeps the bytes of the PLC's data, which the simulation
 * sets sensor by sensor, and reads them back.
 */
public class SimuPlutoGateway extends PlutoGateway {

    private final int[] simulatedValues = new int[readValues.length];

    @Override
    public synchronized int[] readNewValues() {
        return simulatedValues.clone();
    }

    /** Sets the bit of the sensor in its byte. */
    public synchronized void replaceSensorValue(DigitalSensor sensor, boolean value) {
        int bit = 1 << sensor.getInputNumero();
        int b = sensor.getByteNumero();
        simulatedValues[b] = value ? simulatedValues[b] | bit : simulatedValues[b] & ~bit;
    }

    /** Sets a pair of complementary sensors on or off. */
    public void setSensors(ComplementarySensors sensors, boolean on) {
        replaceSensorValue(sensors.getSensor(), on);
        replaceSensorValue(sensors.getSensorC(), !on);
    }

    /** Sets the sensor of this name, when the gateway has it. */
    protected void setSensor(String sensorName, boolean value) {
        Object sensor = sensorsMap.get(sensorName);
        if (sensor instanceof DigitalSensor) {
            replaceSensorValue((DigitalSensor) sensor, value);
        }
    }

    @Command(type = Command.CommandType.ACTION, level = 1, description = "Simulate that the autochanger holds the filter at STANDBY.")
    public void simulateAutochangerIsHoldingFilter() {
        setSensor("autochangerHoldingFilter", true);
    }
}
