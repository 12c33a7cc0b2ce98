/*
 * Polls the shutter's GPIO lines on a daemon thread and turns the two blade inputs into the
 * subsystem's CLOSED/OPEN agent state. The constructor opens the driver and the four channels.
 * start() launches the loop, which locks the three input channels, samples them every POLL_MILLIS
 * and logs changes. It unlocks the channels when stop() interrupts it or a read fails. open() and
 * close() drive the separate open/close output line.
 */
package org.galvirio.ccs.subsystem.bonnshutter.main;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.galvirio.ccs.drivers.commons.DriverException;
import org.galvirio.ccs.drivers.gpio.GPIODriver;
import org.galvirio.ccs.services.AgentStateService;

/**
 * Monitors an independant GPIO channel controlling a Bonn Shutter
 *
 */
class ShutterGPIOMonitor {

    private static final Logger LOG = Logger.getLogger(ShutterGPIOMonitor.class.getName());

    private final AgentStateService agentStateService;

    private static enum BladeState {
        CLOSED, OPEN
    }

    private static final long POLL_MILLIS = 10;
    /**
     * Fixed GPIO line numbers: one output for open/close and three inputs for blade A, blade B and
     * the error signal.
     */
    private final int openCloseGPIO = 508;
    private final int shutterAGPIO = 504;
    private final int shutterBGPIO = 505;
    private final int shutterErrorGPIO = 506;

    private final GPIODriver driver;
    private final GPIODriver.GPIOChannel shutterAChannel;
    private final GPIODriver.GPIOChannel shutterBChannel;
    private final GPIODriver.GPIOChannel errorChannel;
    private final GPIODriver.GPIOChannel openCloseChannel;

    /**
     * Last logged values. Both blade states start null, so the first poll logs them. errorState
     * starts false, so it is logged only once an error appears.
     */
    private BladeState shutterAState;
    private BladeState shutterBState;
    private boolean errorState;
    private Thread monitorThread;

    ShutterGPIOMonitor(AgentStateService agentStateService) throws DriverException {
        this.agentStateService = agentStateService;
        driver = new GPIODriver();
        shutterAChannel = driver.getChannel(shutterAGPIO);
        shutterBChannel = driver.getChannel(shutterBGPIO);
        errorChannel = driver.getChannel(shutterErrorGPIO);
        openCloseChannel = driver.getChannel(openCloseGPIO);
    }

    void start() {
        monitorThread = new Thread("shutterMonitor") {
            @Override
            public void run() {
                try {
                    runMonitor();
                } catch (DriverException ex) {
                    LOG.log(Level.SEVERE, "Monitor thread exited", ex);
                }
            }
        };
        // As a daemon, a still-running monitor does not keep the JVM alive.
        monitorThread.setDaemon(true);
        monitorThread.start();
    }

    void stop() {
        if (monitorThread != null && monitorThread.isAlive()) {
            monitorThread.interrupt();
        }
    }

    private void runMonitor() throws DriverException {
        try {
            shutterAChannel.lock();
            shutterBChannel.lock();
            errorChannel.lock();
            // An interrupt that arrives during sleep is caught below instead, so either path ends
            // the loop.
            while (!Thread.interrupted()) {
                BladeState a = shutterAChannel.read() ? BladeState.OPEN : BladeState.CLOSED;
                BladeState b = shutterBChannel.read() ? BladeState.OPEN : BladeState.CLOSED;
                // The error line is active low, so a false read means an error.
                boolean e = !errorChannel.read();

                if (a != shutterAState) {
                    LOG.log(Level.INFO, "Shutter A State now: {0}", a);
                    shutterAState = a;
                }
                if (b != shutterBState) {
                    LOG.log(Level.INFO, "Shutter B State now: {0}", b);
                    shutterBState = b;
                }
                // Either blade closed counts as closed, so OPEN needs both blades open. For
                // example, A open with B closed sends an OPEN state back to CLOSED.
                boolean shutterClosed = a == BladeState.CLOSED || b == BladeState.CLOSED;
                if (agentStateService.isInState(BonnShutterSubsystem.ShutterState.CLOSED) && !shutterClosed) {
                    agentStateService.updateAgentState(BonnShutterSubsystem.ShutterState.OPEN);
                } else if (agentStateService.isInState(BonnShutterSubsystem.ShutterState.OPEN) && shutterClosed) {
                    agentStateService.updateAgentState(BonnShutterSubsystem.ShutterState.CLOSED);
                }

                if (e != errorState) {
                    LOG.log(Level.INFO, "Error State now: {0}", e);
                    errorState = e;
                }
                try {
                    Thread.sleep(POLL_MILLIS);
                } catch (InterruptedException x) {
                    break;
                }

            }
        } finally {
            // Runs on interrupt and on a DriverException; in the latter case, the thread then ends
            // after logging it.
            shutterAChannel.unlock();
            shutterBChannel.unlock();
            errorChannel.unlock();
        }
    }

    /**
     * The monitor loop never locks this output channel.
     */
    void open() throws DriverException {
        openCloseChannel.set();
    }

    void close() throws DriverException {
        openCloseChannel.clear();
    }

    void expose(double duration) {
        throw new UnsupportedOperationException("expose via GPIO not implemented");
    }

}
