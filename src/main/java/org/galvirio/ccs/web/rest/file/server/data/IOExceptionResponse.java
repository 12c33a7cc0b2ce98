package org.galvirio.ccs.web.rest.file.server.data;

/** The JSON body that answers a request failed by an I/O error: the exception's class and message. */
public class IOExceptionResponse {

    private final String className;
    private final String message;

    public IOExceptionResponse(String className, String message) {
        this.className = className;
        this.message = message;
    }

    public String getClassName() {
        return className;
    }

    public String getMessage() {
        return message;
    }
}
