/*
 * Unchecked exception pairing a message with the Alert it reports, kept for subclasses and package
 * code.
 */
package org.galvirio.ccs.subsystem.mcm;

import org.galvirio.ccs.bus.data.Alert;

public class AlarmException extends RuntimeException {

    private static final long serialVersionUID = -4840262614371376219L;
    /**
     * Assigned once by the constructor; whatever the caller passes, null included, is stored as
     * is.
     */
    protected final Alert alarm;

    public AlarmException(String msg, Alert alarm){
	super(msg);
	this.alarm = alarm;
    }

}
