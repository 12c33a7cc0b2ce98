package org.galvirio.ccs.web.sequencer;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import org.glassfish.jersey.jdkhttp.JdkHttpServerFactory;
import org.glassfish.jersey.server.ResourceConfig;

public class Main {
    // Base URI the JDK HTTP server will listen on
    public static final String BASE_URI = "http://localhost:8888/seq/";

    /**
     * Starts JDK HTTP server exposing JAX-RS resources defined in this
     * application.
     * 
     * @return JDK HTTP server.
     */
    public static HttpServer startServer() throws IOException {
        // create a resource config with the resources and providers of this application
        final ResourceConfig rc = new MyConfiguration();

        // create and start a new instance of the JDK http server
        // exposing the Jersey application at BASE_URI
        return JdkHttpServerFactory.createHttpServer(URI.create(BASE_URI), rc);
    }

    /**
     * Main method.
     * 
     * @param args
     *            not used.
     * @throws IOException
     * @throws URISyntaxException
     */
    public static void main(String[] args) throws IOException, URISyntaxException {
        final HttpServer server = startServer();
        System.out.println(String.format("Jersey app started with WADL available at %sapplication.wadl\nHit enter to stop it...", BASE_URI));
        System.in.read();
        server.stop(0);
    }
}
