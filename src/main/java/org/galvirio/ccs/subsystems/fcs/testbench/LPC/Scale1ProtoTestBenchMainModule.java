/*
 * Drives a test bench by forwarding query and action commands to injected sensors, LEDs and a
 * pivoting frame. It also caches the latest temperature, pressure and hygrometry in public fields.
 * Each read method both returns its value and overwrites its cache field. Tick relies on this: it
 * calls the three reads first, then publishes the cached fields as key-value data on the subsystem
 * status bus. A hardware failure in any read stops that tick before anything is published.
 */
package org.galvirio.ccs.subsystems.fcs.testbench.LPC;

import org.galvirio.ccs.bus.data.KeyValueData;
import org.galvirio.ccs.command.annotations.Command;
import org.galvirio.ccs.bus.BadCommandException;
import org.galvirio.ccs.subsystems.fcs.FCSCst;
import org.galvirio.ccs.subsystems.fcs.MainModule;
import org.galvirio.ccs.subsystems.fcs.Thermometer;
import org.galvirio.ccs.subsystems.fcs.common.BridgeToHardware;
import org.galvirio.ccs.subsystems.fcs.common.HygrometrySensor;
import org.galvirio.ccs.subsystems.fcs.common.PressureSensor;
import org.galvirio.ccs.subsystems.fcs.errors.FcsHardwareException;
import org.galvirio.ccs.subsystems.fcs.errors.HardwareNotDetectedException;
import org.galvirio.ccs.subsystems.fcs.errors.SDORequestException;
import org.galvirio.ccs.subsystems.fcs.testbench.CanOpenLED;

public class Scale1ProtoTestBenchMainModule extends MainModule {

    private final HygrometrySensor hygrometrySensor;
    /**
     * The explicit import of the common PressureSensor takes precedence over the same-named
     * interface in this package, so this field has the common type.
     */
    private final PressureSensor pressureSensor;
    private final Thermometer thermometer;
    private final Scale1ProtoPivotingFrame pivotingFrame;
    private final LPCInclinometerModule inclinometer;

    private final CanOpenLED led;
    private final CanOpenLED fakeLed;
    private final Thermometer fakeSensor;
    /**
     * These hold the last values read; when a read throws, its field keeps its previous value,
     * which is 0.0 before any successful read.
     */
    public double temperature;
    public double pressure;
    public double hygrometry;

    public Scale1ProtoTestBenchMainModule(String aName, int aTickMillis, BridgeToHardware bridge, HygrometrySensor hygrometrySensor, PressureSensor pressureSensor,
            Thermometer thermometer, CanOpenLED led, CanOpenLED fakeLed, Thermometer fakeSensor, Scale1ProtoPivotingFrame pivotingFrame, LPCInclinometerModule inclinometer) {
        // Every collaborator is stored as given without a null check, so a null one fails only
        // when it is first used.
        super(aName, aTickMillis, bridge);
        this.hygrometrySensor = hygrometrySensor;
        this.pressureSensor = pressureSensor;
        this.thermometer = thermometer;
        this.led = led;
        this.fakeLed = fakeLed;
        this.fakeSensor = fakeSensor;
        this.pivotingFrame = pivotingFrame;
        this.inclinometer = inclinometer;
    }

    /**
     * Does nothing; sensor values are refreshed only through the read commands and tick.
     */
    @Override
    public void updateStateWithSensors() {
    }

    @Command(type = Command.CommandType.QUERY, level = 1, description = "Read hygrometry on the gauge and returns its values in decimal format.")
    public double readHygrometry() throws FcsHardwareException {
        hygrometry = hygrometrySensor.readHygrometry();
        return hygrometry;
    }

    @Command(type = Command.CommandType.QUERY, level = 1, description = "Read pressure on the gauge and returns its values in decimal format.")
    public double readPressure() throws FcsHardwareException {
        pressure = pressureSensor.readPressure();
        return pressure;
    }
    
    @Command(type = Command.CommandType.QUERY, level = 1, description = "Read temperature on the gauge and returns its values in decimal format.")
    public double readTemperature() throws FcsHardwareException {
        temperature = thermometer.readTemperature();
        return temperature;
    }

    @Command(type = Command.CommandType.ACTION, level = 1, description = "Turn On the led.")
    public String turnOnLED() throws SDORequestException, HardwareNotDetectedException, FcsHardwareException {
        return led.turnON();
    }

    @Command(type = Command.CommandType.ACTION, level = 1, description = "Turn Off the led.")
    public String turnOffLED() throws SDORequestException, HardwareNotDetectedException, FcsHardwareException {
        return led.turnOFF();
    }

    public String turnOnFakeLED() throws SDORequestException, HardwareNotDetectedException, FcsHardwareException {
        return fakeLed.turnON();
    }

    public String turnOffFakeLED() throws SDORequestException, HardwareNotDetectedException, FcsHardwareException {
        return fakeLed.turnOFF();
    }
    
    public double readFakeSensor() throws FcsHardwareException, BadCommandException {
        return fakeSensor.readTemperature();
    }
    
    @Command(type = Command.CommandType.ACTION, level = 1, description = "Rotate camera around axe Z with angle value given as argument.")
    public void rotateCamera(long angle) {
        pivotingFrame.rotateCamera(angle);
    }

    @Command(type = Command.CommandType.ACTION, level = 1, description = "Rotate camera around axe X with angle value given as argument.")
    public void rotateX(long angle) {
        pivotingFrame.rotateX(angle);
    }

    

    public void tick() {
        // Reads run in the order temperature, pressure, hygrometry. If pressure throws,
        // temperature is already updated in its field but hygrometry is not, and no value from
        // this tick is published.
        try {
            readTemperature();
            readPressure();
            readHygrometry();
            getSubsystem().publishSubsystemDataOnStatusBus(new KeyValueData("temperature",temperature));
            getSubsystem().publishSubsystemDataOnStatusBus(new KeyValueData("hygrometry",hygrometry));
            getSubsystem().publishSubsystemDataOnStatusBus(new KeyValueData("pressure",pressure));
        } catch (FcsHardwareException ex) {
            // The failure is only logged at debug level and then swallowed, so tick returns
            // normally without rethrowing.
            FCSCst.FCSLOG.debug(name + " couldn't read sensors " + ex);
        }
    }
}
