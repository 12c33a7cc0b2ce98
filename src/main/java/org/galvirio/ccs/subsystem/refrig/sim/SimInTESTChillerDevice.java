package org.galvirio.ccs.subsystem.refrig.sim;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.galvirio.ccs.subsystem.refrig.InTESTChillerDevice;

/**
 * An {@link InTESTChillerDevice} that starts its own
 * {@link InTESTChillerSimulator}
 * and connects the device to it, so the chiller can be run with no
 * hardware.
 *
 * <p>The simulator listens on
 * {@link InTESTChillerSimulator#DEFAULT_PORT}, and {@link #initDevice()}
 * redirects {@code host} to {@code 127.0.0.1} before calling the superclass,
 * so the device connects to the simulator. The simulator is also started in
 * {@link #initialize()}, and stopped in {@link #close()}.
 */
public class SimInTESTChillerDevice extends InTESTChillerDevice {

    private static final Logger LOG = Logger.getLogger(SimInTESTChillerDevice.class.getName());

    private static final String LOOPBACK = "127.0.0.1";
    /**
     * Each instance binds DEFAULT_PORT, so a second started instance in the same JVM fails to
     * bind.
     */
    private final InTESTChillerSimulator simulator = new InTESTChillerSimulator();

    @Override
    protected void initDevice() {
        // Start the simulator and point the device at loopback before connecting.
        startSimulator();
        // Overrides any configured host. Only the host changes, so the device's port must match
        // DEFAULT_PORT.
        host = LOOPBACK;
        super.initDevice();
    }

    @Override
    protected void initialize() {
        // Start the simulator socket before the superclass initialization.
        startSimulator();
        // Started here and in initDevice. start() returns early when already running, so only one
        // socket is opened.
        super.initialize();
    }

    @Override
    protected void close() {
        // The device disconnects before the listening socket closes.
        super.close();
        simulator.stop();
    }

    private void startSimulator() {
        try {
            simulator.start();
        } catch (IOException e) {
            // Wraps the IOException, for example a port already in use, because these overrides
            // declare no checked exceptions.
            throw new RuntimeException("Failed to start inTEST chiller simulator on "
                    + LOOPBACK + ":" + InTESTChillerSimulator.DEFAULT_PORT, e);
        }
        LOG.log(Level.INFO, "inTEST chiller simulator ready on {0}:{1}",
                new Object[] { LOOPBACK, String.valueOf(simulator.getPort()) });
    }

    /**
     * @return the underlying simulator, for tests to drive/inspect its state (e.g.
     * pre-position a temperature or flow, or assert the last command
     *         received).
     */
    public InTESTChillerSimulator getSimulator() {
        return simulator;
    }
}
