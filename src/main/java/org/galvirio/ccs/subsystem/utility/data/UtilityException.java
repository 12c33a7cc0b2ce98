/*
 * Checked exception that carries only a message, so callers must catch or declare it.
 */
package org.galvirio.ccs.subsystem.utility.data;

public class UtilityException extends Exception {
   
	public UtilityException(String msg) {
		super(msg);
	}

}
