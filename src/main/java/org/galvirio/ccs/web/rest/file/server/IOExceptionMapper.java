/*
 * Turns IOExceptions thrown while handling a JAX-RS request into HTTP 406 JSON responses naming
 * the exception's class and message.
 */
package org.galvirio.ccs.web.rest.file.server;

import java.io.IOException;

import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;

import org.galvirio.ccs.web.rest.file.server.data.IOExceptionResponse;

class IOExceptionMapper implements ExceptionMapper<IOException> {

    @Override
    public Response toResponse(IOException exception) {
        // Anonymous or local exception classes have a null canonical name, and getMessage may also
        // be null, so either field may be empty.
        return Response.status(406).type("application/json").
            entity(new IOExceptionResponse(exception.getClass().getCanonicalName(), exception.getMessage())).build();
    }

    
}
