package org.galvirio.ccs.bus.messages;

import java.util.logging.Level;

/** A log record sent on the log bus. */
public class LogMessage extends BusMessage<String, String> {

    private static final long serialVersionUID = 1L;
    private final String loggerName;
    private final String level;
    private final long timeStamp;

    public LogMessage(String loggerName, Level level, String message, long timeStampMillis) {
        super(String.class, message, message);
        this.loggerName = loggerName;
        this.level = level.getName();
        this.timeStamp = timeStampMillis;
    }

    public String getLoggerName() {
        return loggerName;
    }

    public String getLevel() {
        return level;
    }

    public String getMessage() {
        return getObject();
    }

    /** When the record was made, in milliseconds since the epoch. */
    public long getTimeStamp() {
        return timeStamp;
    }

    /** One line: time, level, logger and message. */
    public String getFormattedDetails() {
        return java.time.Instant.ofEpochMilli(timeStamp) + " " + level + " " + loggerName + ": " + getObject();
    }

    @Override
    protected String encodeObject(String obj) {
        return getFormattedDetails();
    }
}
