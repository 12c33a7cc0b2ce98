package org.galvirio.ccs.web.rest.file.server;

import java.io.IOException;
import java.net.URI;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.ws.rs.GET;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.glassfish.jersey.jackson.JacksonFeature;
import org.glassfish.jersey.jdkhttp.JdkHttpServerFactory;
import org.glassfish.jersey.server.ResourceConfig;

import com.sun.net.httpserver.HttpServer;

/**
 * The REST file server: {@code GET <base>/<path>} answers the file at that path below the root
 * directory; an I/O error (a missing file...) is answered by {@link IOExceptionMapper}.
 */
public class FileServer {

    public static final String BASE_URI = "http://localhost:8890/files/";

    /** The resource that serves the files below a root directory. */
    @javax.ws.rs.Path("{path: .+}")
    public static class FileResource {

        private final Path root;

        public FileResource(Path root) {
            this.root = root.toAbsolutePath().normalize();
        }

        @GET
        @Produces(MediaType.APPLICATION_OCTET_STREAM)
        public byte[] get(@PathParam("path") String path) throws IOException {
            Path file = root.resolve(path).normalize();
            if (!file.startsWith(root)) {
                throw new NoSuchFileException(path);
            }
            return java.nio.file.Files.readAllBytes(file);
        }
    }

    /** Starts the server at the base URI, serving the files below the root directory. */
    public static HttpServer startServer(URI base, Path root) {
        ResourceConfig rc = new ResourceConfig()
                .registerInstances(new FileResource(root), new IOExceptionMapper())
                .register(JacksonFeature.class);
        return JdkHttpServerFactory.createHttpServer(base, rc);
    }

    /** Serves the directory given (the working directory by default) until Enter is hit. */
    public static void main(String[] args) throws IOException {
        HttpServer server = startServer(URI.create(BASE_URI), Paths.get(args.length > 0 ? args[0] : "."));
        System.out.println("File server started at " + BASE_URI + "\nHit enter to stop it...");
        System.in.read();
        server.stop(0);
    }
}
