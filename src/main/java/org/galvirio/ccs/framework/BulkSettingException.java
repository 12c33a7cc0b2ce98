package org.galvirio.ccs.framework;

/**
 * A configuration change refused by the configuration: a value outside what its parameter
 * description allows (range, predicate or controller). Failures of a component's own checks
 * are thrown as the component throws them.
 */
public class BulkSettingException extends IllegalArgumentException {

    private static final long serialVersionUID = 1L;

    public BulkSettingException(String message) {
        super(message);
    }

    public BulkSettingException(String message, Throwable cause) {
        super(message, cause);
    }
}
