package org.galvirio.ccs.subsystem.pathfinder.data;

/**
 * Exception reporting a vacuum related error.
 */
public class VacuumException extends Exception {

    /**
     * Constructor, used to pass exception messages.
     * 
     * @param message Exception information.
     */
    public VacuumException (String message) {
        super(message);
    }
    
    /**
     * Constructor, used to create an exception based on another. 
     * @param exception The exception that caused this exception.
     */
    public VacuumException (Exception exception) {
        // The cause is kept for getCause(); the message becomes the cause's toString(), or null
        // when the cause is null.
        super(exception);
    }
}
