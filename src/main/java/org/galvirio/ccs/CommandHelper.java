package org.galvirio.ccs;

import java.time.Duration;

import org.galvirio.ccs.bus.data.Alert;
import org.galvirio.ccs.bus.states.AlertState;
import org.galvirio.ccs.bus.states.OperationalState;

/**
 * Runs a command of a subsystem ({@link Subsystem#helper()}), for a command that is not
 * acknowledged at once: preconditions first, a false one refusing the command with its reason
 * and running nothing; else the acknowledgement (with the time the command may take), then the
 * action. When the action fails and the helper was told so, the subsystem goes into fault (its
 * operational state ENGINEERING_FAULT and an alarm raised); the failure is thrown on.
 */
public class CommandHelper {

    /** A command's action, which may throw. */
    public interface Action {

        void run() throws Exception;
    }

    private static final Alert COMMAND_FAILED = new Alert("CommandFailed", "A command failed");
    private final Subsystem subsystem;
    private String refusal;
    private Duration duration;
    private boolean enterFaultOnException;

    CommandHelper(Subsystem subsystem) {
        this.subsystem = subsystem;
    }

    /** A condition of the command; the first one false gives the refusal, formatted with the arguments. */
    public CommandHelper precondition(boolean ok, String reason, Object... args) {
        if (!ok && refusal == null) {
            refusal = args.length > 0 ? String.format(reason, args) : reason;
        }
        return this;
    }

    /** How long the command may take, told with its acknowledgement. */
    public CommandHelper duration(Duration duration) {
        this.duration = duration;
        return this;
    }

    public CommandHelper enterFaultOnException(boolean enterFault) {
        this.enterFaultOnException = enterFault;
        return this;
    }

    public void action(Action action) {
        if (refusal != null) {
            subsystem.sendNack(refusal);
            return;
        }
        subsystem.sendAck(duration);
        try {
            action.run();
        } catch (Exception x) {
            if (enterFaultOnException) {
                subsystem.updateAgentState(OperationalState.ENGINEERING_FAULT);
                subsystem.getAlertService().raiseAlert(COMMAND_FAILED, AlertState.ALARM, "Command " + command() + " failed: " + x.getMessage());
            }
            throw x instanceof RuntimeException ? (RuntimeException) x : new IllegalStateException(x.getMessage(), x);
        }
    }

    private String command() {
        return subsystem.getCommandForThisThread() == null ? "" : subsystem.getCommandForThisThread().getCommand();
    }
}
