package org.galvirio.ccs.bus;

import java.time.Duration;

/** A command of the old bus that runs a command method of the module at its destination. */
public class ModuleInvokerCommand extends Command {

    private static final long serialVersionUID = 1L;

    /** A command for the destination set later ({@link #setDestination}). */
    public ModuleInvokerCommand(String command, Object... arguments) {
        super(null, 0, command, null, arguments);
    }

    public ModuleInvokerCommand(String destination, String command, Object[] arguments) {
        super(destination, 0, command, null, arguments);
    }

    /** A command without arguments whose sender waits at most {@code timeoutMillis} for the reply. */
    public ModuleInvokerCommand(String destination, String command, long timeoutMillis) {
        super(destination, 0, command, Duration.ofMillis(timeoutMillis), null);
    }

    @Override
    public Object execute(CommandExecutor executor) throws Exception {
        return executor.execute(destination, command, arguments);
    }
}
