package org.galvirio.ccs.web.sequencer;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import javax.inject.Singleton;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;

import org.glassfish.jersey.media.multipart.FormDataParam;

/**
 * The viewer's routes, under the server's {@code /seq/}: {@code POST sequencer} takes a sequencer
 * source (form field {@code file}) and answers its names; {@code GET run/{function|subroutine|main}/{address}}
 * runs it from there and answers the outputs' history; {@code POST set} changes the repetitions,
 * the clock period or pointers and runs again; {@code GET zoom?min&max&bins} bins part of the
 * last history. One sequencer is loaded at a time.
 */
@Path("")
@Singleton
@Produces(MediaType.APPLICATION_JSON)
public class SequencerWebInterface {

    private final SequencerEncapsulation sequencer = new SequencerEncapsulation();

    @POST
    @Path("sequencer")
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    public synchronized Map<String, Object> read(@FormDataParam("file") InputStream file) throws IOException {
        return sequencer.read(file);
    }

    @GET
    @Path("run/{type}/{address}")
    public synchronized Map<String, Object> run(@PathParam("type") String type, @PathParam("address") int address)
            throws InterruptedException, ExecutionException, IOException {
        return sequencer.run(type, address);
    }

    @POST
    @Path("set")
    @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
    public synchronized Map<String, Object> set(MultivaluedMap<String, String> parameters)
            throws InterruptedException, ExecutionException, IOException {
        return sequencer.set(parameters);
    }

    @GET
    @Path("zoom")
    public synchronized Object zoom(@QueryParam("min") int min, @QueryParam("max") int max, @QueryParam("bins") int bins) {
        return sequencer.zoom(min, max, bins);
    }
}
