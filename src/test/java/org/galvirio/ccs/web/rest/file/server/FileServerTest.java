/*
 * Starts FileServer on a free local port over a temporary directory holding a.txt, then fetches
 * that file and a missing name with the JDK HTTP client. The file that exists must come back as
 * 200 with its text. The missing one must come back as 406 with a JSON body whose className is
 * NoSuchFileException.
 */
package org.galvirio.ccs.web.rest.file.server;

import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Assert;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/** The file server answers a file below its root, and a missing one with the I/O error as JSON. */
public class FileServerTest {

    @Test
    public void servesFilesAndAnswersMissingOnesWithTheError() throws Exception {
        Path root = Files.createTempDirectory("files");
        Files.writeString(root.resolve("a.txt"), "hello");
        int port;
        // Binding port 0 makes the system pick a free port. The socket is closed again so the
        // server can bind that port, though another process could take it in between.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        URI base = URI.create("http://localhost:" + port + "/files/");
        HttpServer server = FileServer.startServer(base, root);
        try {
            HttpClient client = HttpClient.newHttpClient();
            HttpResponse<String> a = client.send(HttpRequest.newBuilder(base.resolve("a.txt")).build(), HttpResponse.BodyHandlers.ofString());
            Assert.assertEquals(200, a.statusCode());
            Assert.assertEquals("hello", a.body());
            HttpResponse<String> none = client.send(HttpRequest.newBuilder(base.resolve("none")).build(), HttpResponse.BodyHandlers.ofString());
            Assert.assertEquals(406, none.statusCode());
            Assert.assertTrue(none.body(), none.body().startsWith("{\"className\":\"java.nio.file.NoSuchFileException\""));
        } finally {
            // A delay of 0 stops the server at once, without waiting for exchanges still in
            // progress.
            server.stop(0);
        }
    }
}
