/*
 * Checked exception built either from a message or by wrapping another exception.
 */
package org.galvirio.ccs.subsystem.refrig.data;

public class RefrigException extends Exception {
    public RefrigException(String msg) {
        super(msg);
    }
    public RefrigException(Exception e) {
        super(e);
    }
}
