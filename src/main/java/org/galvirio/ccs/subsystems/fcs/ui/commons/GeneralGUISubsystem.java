/*
 * Serves as the base for the FCS consoles: it holds the name of the subsystem a console controls,
 * forwards state changes from that subsystem to the top panel, and offers two ways to send
 * commands. Fire-and-forget commands go through sendAsynchronousCommand to the subsystem itself.
 * Blocking commands run in a CommandSwingWorker, whose background thread calls newSendCommand and
 * whose done step, back on the Swing event thread, shows the result or error in a dialog.
 * Subclasses set topPanel and pane, which onStatus and getGuiLayout rely on.
 */
package org.galvirio.ccs.subsystems.fcs.ui.commons;

import java.awt.HeadlessException;
import java.io.PrintWriter;
import java.util.concurrent.ExecutionException;

import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.SwingWorker;

import org.freehep.graphicsbase.swing.ErrorDialog;
import org.galvirio.ccs.Subsystem;
import org.galvirio.ccs.bus.BadCommandException;
import org.galvirio.ccs.bus.BusMessage;
import org.galvirio.ccs.bus.ModuleInvokerCommand;
import org.galvirio.ccs.bus.StateChangeNotification;
import org.galvirio.ccs.bus.StatusListener;
import org.galvirio.ccs.bus.data.AgentInfo;
import org.galvirio.ccs.bus.utils.SynchronousCommandAgent;
import org.galvirio.ccs.messaging.DataStatusListener;
import org.galvirio.ccs.utilities.logging.Logger;

/**
 * GUI Subsystem for all FCS subsystems.
 */
public abstract class GeneralGUISubsystem extends Subsystem implements DataStatusListener, StatusListener {

    /**
     * Class to execute a command using swing worker
     */
    public class CommandSwingWorker extends SwingWorker<Object, Object> {

        /**
         * Full address of the command, either the destination alone or destination/module, e.g.
         * FPS/carrier.
         */
        String cmdDestination;
        String cmdName;
        /**
         * Passed unchanged to newSendCommand as the wait bound for the reply.
         */
        long cmdTimeout;

        /**
         * Addresses the command to the destination subsystem itself; a null name or a timeout of
         * exactly 0 is rejected at construction, before anything is sent, while a negative timeout
         * is accepted.
         */
        public CommandSwingWorker(String cmdN, long timeout) {
            if (cmdN == null) {
                throw new IllegalArgumentException("Command should not be null in CommandSwingWorker");
            }
            if (timeout == 0) {
                throw new IllegalArgumentException("timeout should not be equal to 0 in CommandSwingWorker");
            }
            cmdDestination = destination;
            cmdName = cmdN;
            cmdTimeout = timeout;
        }

        /**
         * Applies the same checks as the two-argument form, plus a non-null module name, which is
         * joined to the destination with a slash.
         */
        public CommandSwingWorker(String cmdN, long timeout, String moduleName) {
            if (cmdN == null) {
                throw new IllegalArgumentException("Command should not be null in CommandSwingWorker");
            }
            if (timeout == 0) {
                throw new IllegalArgumentException("timeout should not be equal to 0 in CommandSwingWorker");
            }
            if (moduleName == null) {
                throw new IllegalArgumentException("moduleName should not be null in this constructor of CommandSwingWorker");
            }
            this.cmdDestination = destination + "/" + moduleName;
            cmdName = cmdN;
            cmdTimeout = timeout;
        }

        /**
         * Executes the command.
         */
        @Override
        public Object doInBackground() {
            log.info("Executing " + cmdName + " on " + cmdDestination);
            log.info("/timeout=" + cmdTimeout);
            // Runs off the Swing event thread and may block up to cmdTimeout; newSendCommand
            // returns errors as values instead of throwing, so done sees them through get.
            return newSendCommand(new ModuleInvokerCommand(cmdName), cmdDestination, cmdTimeout);
        }

        @Override
        protected void done() {
            String strRes;
            try {
                // get does not wait here, since done runs after doInBackground has finished; a
                // Throwable result is an error that newSendCommand returned.
                Object response = get();
                if (response instanceof Throwable) {
                    log.error(String.valueOf(response));
                    log.error(" command returned error", (Throwable) response);
                    ErrorDialog.showErrorDialog(null, response.toString(), (Throwable) response);
                    // A BadCommandException gets the log entry and dialog but no alarm, while any
                    // other error also raises an alarm.
                    if (!(response instanceof BadCommandException)) {
                        raiseAlarm(response.toString());
                    }
                } else if (response == null) {
                    // Shows the same text that newSendCommand returns for a null reply.
                    strRes = "ok : DONE";
                    JOptionPane.showMessageDialog(null,
                            strRes, cmdName, JOptionPane.INFORMATION_MESSAGE);
                } else {
                    strRes = String.valueOf(response);
                    JOptionPane.showMessageDialog(null, strRes,
                            cmdName, JOptionPane.INFORMATION_MESSAGE);
                }
            } catch (InterruptedException | ExecutionException | HeadlessException ex) {
                // Failures of get itself, or a dialog that cannot open in a headless environment,
                // are logged, shown and raised as an alarm.
                log.error(ex.toString());
                ErrorDialog.showErrorDialog(null, ex.toString(), ex);
                raiseAlarm(ex.toString());
            }
        }

    }
    protected static final Logger fcslog = Logger.getLogger("org.galvirio.ccs.subsystems.fcs");
    protected final String destination;
    /**
     * Autoflushing writer on standard output; setPrintWriter replaces it.
     */
    protected PrintWriter out = new PrintWriter(System.out, true);
    protected TopPanel topPanel;
    /**
     * False until a subclass has built its GUI from the subsystem's state; subclasses check it to
     * decide how to handle status.
     */
    protected boolean initialized = false;
    public JScrollPane pane;
    /**
     * Public so that subclasses and callers can change them before commands are sent; the
     * constructor gives abort and sensor reads 1000 and initialization 2000.
     */
    public long abortTimeout;
    public long updateStateWithSensorsTimeout;
    public long initializationTimeout;

    public GeneralGUISubsystem(String name, AgentInfo.AgentType type, String destination) {
        super(name, type);
        this.destination = destination;
        abortTimeout = 1000;
        updateStateWithSensorsTimeout = 1000;
        initializationTimeout = 2000;
    }

    /**
     * Enables status listening and then starts the agent; call it once the GUI is in place.
     */
    public void initGui() {
        setListenToStatus(true);
        start();
    }

    public JComponent getGuiLayout() {
        return pane;
    }

    public void resetGui() {

    }

    /**
     * The three lifecycle commands are fire-and-forget, so no reply is awaited and no dialog is
     * shown.
     */
    public void shutdownMyDestinationSubsystem() {
        System.out.println("Shutting down " + destination);
        sendAsynchronousCommand(new ModuleInvokerCommand("shutdown"));
    }

    public void abortMyDestinationSubsystem() {
        System.out.println("Aborting " + destination);
        sendAsynchronousCommand(new ModuleInvokerCommand("abort"));
    }

    public void stopMyDestinationSubsystem() {
        System.out.println("Stopping " + destination);
        // Unlike shutdown and abort, stop is built with its own destination and a 1000 timeout,
        // and sendAsynchronousCommand still sets the destination again.
        sendAsynchronousCommand(new ModuleInvokerCommand(destination, "stop", 1000L));
    }

    public void updateStateWithSensors() {
        log.info("Reading sensors");
        log.info("/timeout=" + updateStateWithSensorsTimeout);
        // Addresses the subsystem itself and waits up to updateStateWithSensorsTimeout.
        new CommandSwingWorker("updateStateWithSensors", updateStateWithSensorsTimeout).execute();
    }

    public void completeInitialization() {
        log.info("Reading sensors");
        log.info("/timeout=" + initializationTimeout);
        // Sends the command named completeInitialisation, bounded by initializationTimeout, which
        // is 2000 by default.
        new CommandSwingWorker("completeInitialisation", initializationTimeout).execute();
    }

    /**
     * Both overloads let panels send any command; a timeout of 0 or a null name throws
     * IllegalArgumentException from the worker constructor on the calling thread.
     */
    public void sendCommandSwingWorker(String commandName, long timeout, String moduleName) {
        log.info(getName() + ": sending command= " + commandName + " to Module=" + moduleName);
        new CommandSwingWorker(commandName, timeout, moduleName).execute();
    }

    public void sendCommandSwingWorker(String commandName, long timeout) {
        log.info(getName() + ": sending command= " + commandName);
        new CommandSwingWorker(commandName, timeout).execute();
    }

    public void setPrintWriter(PrintWriter out) {
        this.out = out;
    }

    /**
     * Sends a command to the Subsystem handlers.
     *
     * @param cmd
     */
    public void sendAsynchronousCommand(ModuleInvokerCommand cmd) {
        // Overwrites any destination already set on the command, so asynchronous commands reach
        // the subsystem itself and not a module.
        cmd.setDestination(destination);
        fac.sendCommand(cmd);
    }

    /**
     *
     * @param cmd
     * @param commandDestination, this is the full path of the destination. E.g.
     * FPS/carrier
     * @param timeout
     * @return the reply as a string, "ok : DONE" for a null reply, or the
     * exception that was raised.
     */
    public Object newSendCommand(ModuleInvokerCommand cmd, String commandDestination, long timeout) {
        String strRes;
        Object response;
        try {
            // Unlike sendAsynchronousCommand, this path takes a destination from the caller, which
            // can name a module.
            cmd.setDestination(commandDestination);
            log.debug("fac=" + String.valueOf(fac));
            // A new SynchronousCommandAgent is created on the shared fac for each call, and invoke
            // is given the timeout as its wait bound.
            SynchronousCommandAgent agent = new SynchronousCommandAgent(fac);
            log.debug("agent=" + String.valueOf(agent));
            log.debug("command=" + String.valueOf(cmd));
            response = agent.invoke(cmd, timeout);
            strRes = String.valueOf(response);
            log.debug("strRes=" + strRes);
            // A non-null reply comes back as its string form, so callers get text and not the
            // reply object.
            if (response != null) {
                return strRes;
            }
        } catch (Exception ex) {
            // Any exception is returned instead of thrown, which is how done tells errors apart
            // from results.
            return ex;
        }
        // Reached only when invoke returned null, so the result is never null; a reply of 42, for
        // example, yields the String 42.
        return "ok : DONE";
    }

    @Override
    public void onStatus(BusMessage message) {
        // Only state change notifications from this console's destination update the subsystem
        // panel, and other status messages are ignored.
        if (!(message instanceof StateChangeNotification)) {
            return;
        }
        if (((StateChangeNotification) message).getOrigin().equals(destination)) {
            topPanel.getSubsystemPanel().update(((StateChangeNotification) message).getState());
        }
    }
}
