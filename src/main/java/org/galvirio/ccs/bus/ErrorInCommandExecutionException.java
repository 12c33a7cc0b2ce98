/*
 * Checked exception with only a message, for a failure while executing a command.
 */
package org.galvirio.ccs.bus;

public class ErrorInCommandExecutionException extends Exception {

    private static final long serialVersionUID = -5970708500001474677L;

    public ErrorInCommandExecutionException(String message) {
        super(message);
    }
}
