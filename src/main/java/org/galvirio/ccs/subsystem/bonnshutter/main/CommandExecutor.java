package org.galvirio.ccs.subsystem.bonnshutter.main;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.galvirio.ccs.Agent;
import org.galvirio.ccs.bus.data.Alert;
import org.galvirio.ccs.bus.states.AlertState;

/**
 * Utility for running commands (either void or with return), performing
 * preconditions first. Eases command implementation by carrying out requested
 * side effects, like reporting a nack, acking with timeout or throwing
 * commandfailures.
 */
public class CommandExecutor {

    private boolean preconditionsMet = true;
    private boolean enterFaultOnError = false;
    private String preconditionsReason = "Preconditions not met";
    private final Agent subsys;
    private Duration duration;
    private static final Alert defaultAlert = new Alert("CMDFAIL", "Command failed");

    public CommandExecutor(Agent subsys) {
        this.subsys = subsys;
    }

    /**
     * Register a precondition. Once any precondition is not met, a nack is
     * sent when the action is run.
     */
    public CommandExecutor precondition(boolean ok) {
        // Non-short-circuit AND: once any precondition fails, the flag stays false for this
        // executor.
        preconditionsMet &= ok;
        return this;
    }

    /**
     * Register a precondition. Once any precondition is not met, a nack is
     * sent when the action is run. The reason of the first failed
     * precondition, formatted with the given arguments, is used for the nack.
     */
    public CommandExecutor precondition(boolean ok, String reason, Object... args) {
        // Only the first failed precondition sets the reason; later failures keep that reason, and
        // failures registered through the boolean-only overload leave the default reason in place.
        if (preconditionsMet && !ok) {
            preconditionsMet = false;
            // Without arguments the reason is used verbatim, so a '%' in it is never read as a
            // format specifier.
            if (args.length > 0){
                preconditionsReason = String.format(reason, args);
            } else {
                preconditionsReason = reason;
            }
        }
        return this;
    }

    /**
     * Instruct the executor to send an ack with this duration
     */
    CommandExecutor duration(Duration duration) {
        this.duration = duration;
        return this;
    }

    /**
     * If set, in the case of an exception, an alarm is raised so the
     * subsystem is forced into fault state
     */
    CommandExecutor enterFaultOnError(boolean enterFaultOnError) {
        this.enterFaultOnError = enterFaultOnError;
        return this;
    }

    public <T> T action(Callable<T> callable) {
        handlePrecondtions();
        try {
            return callable.call();
        } catch (Exception x) {
            // Any checked or runtime exception is rethrown as the unchecked
            // CommandFailedException, keeping the original as cause.
            throw handleException(x);
        }
    }

    public void action(RunnableWithException runnable) {
        handlePrecondtions();
        try {
            runnable.run();
        } catch (Exception x) {
            throw handleException(x);
        }
    }

    /**
     * A nack takes precedence; the ack is sent only when every precondition passed and a duration
     * was set.
     */
    private void handlePrecondtions() {
        if (!preconditionsMet) {
            subsys.sendNack(preconditionsReason);
        } else if (duration != null) {
            subsys.sendAck(duration);
        }
    }

    private CommandFailedException handleException(Exception x) {
        if (enterFaultOnError) {
            // Every executor raises the same shared CMDFAIL alert at ALARM level.
            subsys.getAlertService().raiseAlert(defaultAlert, AlertState.ALARM, "Execution of command failed unexpectedly");
            return new CommandFailedException("Exception while executing command, fault state entered", x);
        }
        return new CommandFailedException("Unexpected exception during command execution", x);
    }

    public interface RunnableWithException {

        public void run() throws Exception;
    }

    public static class CommandFailedException extends RuntimeException {

        public CommandFailedException(String message, Throwable cause) {
            super(message, cause);
        }

    }
}
