/*
 * Runs a Bonn shutter through a serial driver and publishes the blades' position as a ShutterState
 * in the agent state service. start() connects to the shutter, sets the state from the shutter's
 * reported status, then launches a ShutterGPIOMonitor, which keeps moving the state between CLOSED
 * and OPEN from the blade inputs. The commands use that state as a precondition and, for
 * exposures, wait on the changes the monitor publishes. shutdown() stops the monitor before
 * closing the serial link.
 */
package org.galvirio.ccs.subsystem.bonnshutter.main;

import java.time.Duration;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.galvirio.ccs.Subsystem;
import org.galvirio.ccs.command.annotations.Argument;
import org.galvirio.ccs.command.annotations.Command;
import org.galvirio.ccs.commons.annotations.LookupField;
import org.galvirio.ccs.drivers.bonnshutter.BonnShutter;
import org.galvirio.ccs.drivers.commons.DriverException;
import org.galvirio.ccs.framework.HasLifecycle;
import org.galvirio.ccs.services.AgentStateService;

public class BonnShutterSubsystem implements HasLifecycle {

    private static final Logger LOG = Logger.getLogger(BonnShutterSubsystem.class.getName());

    private BonnShutter shutter;

    private final String device = "/dev/ttyS0";
    private static final double MIN_EXPOSURE_TIME = 0.1;
    private static final double MAX_EXPOSURE_TIME = 3600.0;
    /**
     * Extra milliseconds that waitForExposure allows beyond the recorded exposure length before it
     * times out.
     */
    private static final int OPEN_CLOSE_TIME_MILLIS = 1000;

    @LookupField(strategy = LookupField.Strategy.TOP)
    private Subsystem subsys;

    @LookupField(strategy = LookupField.Strategy.TREE)
    private AgentStateService agentStateService;

    /**
     * Set by takeExposure once the shutter has left CLOSED and cleared by waitForExposure.
     * Non-null means an exposure is awaiting completion.
     */
    private Duration lastExposureTime;

    private ShutterGPIOMonitor gpio;

    /**
     * start() and the GPIO monitor only ever set CLOSED or OPEN, so the command preconditions test
     * just those two.
     */
    public enum ShutterState {
        CLOSED, OPENING, OPEN, CLOSING
    }

    @Command(type = Command.CommandType.ACTION, level = 1, description = "Performs a shutter motion calibration")
    public void calibrate() {
        throw new UnsupportedOperationException("calibrate not implemented");
    }

    @Command(type = Command.CommandType.ACTION, level = 0, description = "Closes the shutter", autoAck = false)
    public void closeShutter() {
        // Returns once the driver command is issued. The state turns CLOSED only when the GPIO
        // monitor sees a blade close.
        subsys.helper()
                .precondition(agentStateService.isInState(ShutterState.OPEN), "Shutter is not open")
                .enterFaultOnException(true)
                .action(() -> shutter.closeShutter());
    }

    @Command(type = Command.CommandType.ACTION, level = 0, description = "Opens the shutter", autoAck = false)
    public void openShutter() throws DriverException {
        subsys.helper()
                .precondition(agentStateService.isInState(ShutterState.CLOSED), "Shutter is not closed")
                .enterFaultOnException(true)
                .action(() -> shutter.openShutter());
    }

    @Command(type = Command.CommandType.ACTION, level = 0, description = "Performs a timed exposure (open, wait, close)", autoAck = false)
    public void takeExposure(@Argument(name = "exposureTime", description = "The duration of the exposure in seconds") final double exposureTime) {
        subsys.helper()
                .precondition(exposureTime >= MIN_EXPOSURE_TIME, "Exposure time (%5g) below min (%5g)", exposureTime, MIN_EXPOSURE_TIME)
                .precondition(exposureTime <= MAX_EXPOSURE_TIME, "Exposure time (%5g) above max (%5g)", exposureTime, MAX_EXPOSURE_TIME)
                .precondition(agentStateService.isInState(ShutterState.CLOSED), "Shutter is not closed")
                .enterFaultOnException(true)
                .action(() -> {
                    // The driver takes milliseconds: 2.5 s becomes 2500, and the 3600 s maximum
                    // gives 3,600,000, well inside int range.
                    shutter.expose((int) (exposureTime * 1000));
                    // The monitor leaves CLOSED only when both blades read open, so this confirms
                    // the exposure really started before it is recorded.
                    boolean ok = agentStateService.waitFor(t -> !t.isInState(ShutterState.CLOSED), 1, TimeUnit.SECONDS);
                    if (!ok) {
                        throw new TimeoutException("Timed out while waiting for shutter to start opening");
                    }
                    // Rounded up to whole seconds, so 2.5 s is stored as 3 s.
                    lastExposureTime = Duration.ofSeconds((long) Math.ceil(exposureTime));
                });
    }

    @Command(type = Command.CommandType.ACTION, level = 0, description = "Wait until exposure complete", autoAck = false)
    public void waitForExposure() throws InterruptedException {
        subsys.helper()
                .precondition(lastExposureTime != null, "No exposure in progress")
                .duration(lastExposureTime)
                .enterFaultOnException(true)
                .action(() -> {
                    // The limit is the stored exposure plus OPEN_CLOSE_TIME_MILLIS, so a stored 3
                    // s gives 4000 ms.
                    boolean ok = agentStateService.waitFor(t -> t.isInState(ShutterState.CLOSED), lastExposureTime.toMillis() + OPEN_CLOSE_TIME_MILLIS, TimeUnit.MILLISECONDS);
                    // Cleared before the timeout check, so even a failed wait ends the exposure,
                    // and a repeat call fails the precondition.
                    lastExposureTime = null;
                    if (!ok) {
                        throw new TimeoutException("Timed out while waiting for shutter to start opening");
                    }
                });
    }

    @Override
    public void init() {
        agentStateService.registerState(ShutterState.class, "The shutter's blades", this);
    }

    @Override
    public void shutdown() {
        if (gpio != null) {
            gpio.stop();
        }
        closeConnection();
    }

    private void closeConnection() {
        // Close failures are only logged, so shutdown and a failed start still finish.
        if (shutter != null) {
            try {
                shutter.close();
            } catch (Exception ex) {
                LOG.log(Level.WARNING, "Failed to close connection to bonn shutter on " + device, ex);
            }
        }
    }

    @Override
    public void start() {
        shutter = new BonnShutter();
        try {
            // Any DriverException from here through the status query closes the connection and
            // aborts start with a RuntimeException.
            shutter.open(device);
            String shutterVersion = shutter.getVersion();
            LOG.log(Level.INFO, "Connected to shutter on {0} version {1}", new Object[]{device, shutterVersion});
            BonnShutter.OpenCloseStatus shutterStatus = shutter.getOpenCloseStatus();
            // Any other status leaves the agent state as init() registered it, CLOSED, until the
            // GPIO monitor sees both blades open.
            switch (shutterStatus) {
                case CLOSED_A:
                case CLOSED_B:
                    agentStateService.updateAgentState(ShutterState.CLOSED);
                    break;
                case OPEN:
                    agentStateService.updateAgentState(ShutterState.OPEN);
                    break;
            }
        } catch (DriverException ex) {
            LOG.log(Level.SEVERE, "Failed to connect to bonn shutter on {0}", device);
            closeConnection();
            throw new RuntimeException("Failed to connect to bonn shutter on " + device, ex);
        }
        try {
            // Starts only after the state has been set from the serial status. If setup fails, the
            // serial link is closed too.
            gpio = new ShutterGPIOMonitor(agentStateService);
            gpio.start();
            LOG.log(Level.INFO, "GPIO Monitoring running");
        } catch (DriverException ex) {
            LOG.log(Level.SEVERE, "Failed to connect to set up GPIO connection to Bonn Shutter", ex);
            closeConnection();
            throw new RuntimeException("Failed to connect to set up GPIO connection to Bonn Shutter", ex);
        }
    }

}
