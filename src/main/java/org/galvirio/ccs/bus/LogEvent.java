/*
 * Carries one log record on the bus: a logger name, a priority level and the message text, all
 * fixed at construction. The level serves as the message's priority.
 */
package org.galvirio.ccs.bus;

/** A log event of the old bus. */
public class LogEvent extends BusMessage {

    private static final long serialVersionUID = 1L;

    private final String loggerName;
    private final PriorityLevel level;
    private final String message;

    public LogEvent(String loggerName, PriorityLevel level, String message) {
        this.loggerName = loggerName;
        this.level = level;
        this.message = message;
    }

    public String getLoggerName() {
        return loggerName;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public PriorityLevel getPriorityLevel() {
        return level;
    }

    @Override
    public String getMessageType() {
        return "org.galvirio.ccs.log";
    }

    @Override
    public String toString() {
        // The origin comes from the sender and may still be null before sending.
        return origin + " " + level + " " + loggerName + ": " + message;
    }
}
