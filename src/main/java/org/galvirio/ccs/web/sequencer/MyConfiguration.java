/*
 * Builds the Jersey application that Main passes to the JDK HTTP server, registering the sequencer
 * resource, a CORS response filter, multipart support and Jackson JSON handling.
 */
package org.galvirio.ccs.web.sequencer;

import javax.ws.rs.ApplicationPath;

import org.glassfish.jersey.jackson.JacksonFeature;
import org.glassfish.jersey.media.multipart.MultiPartFeature;
import org.glassfish.jersey.server.ResourceConfig;

@ApplicationPath("/rest")
public class MyConfiguration extends ResourceConfig {
    
    public MyConfiguration() {
        // Register the resource, filter and features used by this app
        register(SequencerWebInterface.class);
        register(CORSResponseFilter.class);
        // Without this feature, Jersey cannot read or write multipart/form-data entities.
        register(MultiPartFeature.class);
        register(JacksonConfigurator.class);
        register(JacksonFeature.class);         
    }
}
