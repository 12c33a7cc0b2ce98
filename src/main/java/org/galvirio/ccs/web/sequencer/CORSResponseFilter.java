/*
 * Adds cross-origin headers to each response it filters, so a page from any origin may call with
 * GET, POST or OPTIONS.
 */
package org.galvirio.ccs.web.sequencer;

import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerResponseContext;
import javax.ws.rs.container.ContainerResponseFilter;
import javax.ws.rs.core.MultivaluedMap;

/** Lets a page of any origin call the viewer's routes. */
public class CORSResponseFilter implements ContainerResponseFilter {

    @Override
    public void filter(ContainerRequestContext request, ContainerResponseContext response) {
        MultivaluedMap<String, Object> headers = response.getHeaders();
        // add appends, so a value the resource already set is kept and this one joins it.
        headers.add("Access-Control-Allow-Origin", "*");
        headers.add("Access-Control-Allow-Methods", "GET, POST, OPTIONS");
        headers.add("Access-Control-Allow-Headers", "Content-Type, X-Requested-With");
    }
}
