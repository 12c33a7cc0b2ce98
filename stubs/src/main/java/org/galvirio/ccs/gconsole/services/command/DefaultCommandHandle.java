// Stand-in for the graphical console host (not available here): the usual handling of command replies.
package org.galvirio.ccs.gconsole.services.command;

import javax.swing.JOptionPane;

import org.galvirio.ccs.bus.messages.CommandNack;
import org.galvirio.ccs.gconsole.agent.command.CommandTask;
import org.galvirio.ccs.gconsole.base.Console;

/** Keeps a result quietly; tells the user of a refusal or a failure, in a (modeless) dialog over the console. */
public class DefaultCommandHandle implements CommandHandle {

    @Override
    public void onSuccess(Object result, CommandTask task) {
    }

    @Override
    public void onNack(CommandNack nack, CommandTask task) {
        report(task, "Command rejected: " + nack.getReason());
    }

    @Override
    public void onExecutionFailure(Throwable ex, CommandTask task) {
        report(task, "Command failed: " + ex.getMessage());
    }

    private static void report(CommandTask task, String text) {
        Console c = Console.getConsole();
        if (c == null) {
            java.util.logging.Logger.getLogger("org.galvirio.ccs.gconsole").warning(task.getCommand() + ": " + text);
            return;
        }
        c.setStatus(task.getCommand() + ": " + text);
        if (c.isInteractive()) {
            javax.swing.JDialog d = new JOptionPane(text, JOptionPane.WARNING_MESSAGE).createDialog(c.getFrame(), task.getCommand());
            d.setModal(false);
            d.setVisible(true);
        }
    }
}
