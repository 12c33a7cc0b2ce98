/*
 * Starts the sequencer web viewer's server and uploads the seq_1M.seq resource as a multipart
 * form. It then runs main 0 and requests a zoomed view, checking each JSON reply. send fails the
 * test for any status other than 200, with the response body as the message, and otherwise parses
 * the body with Jackson.
 */
package org.galvirio.ccs.web.sequencer;

import static org.junit.Assert.assertEquals;

import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.junit.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;

/** The web viewer: a sequencer uploaded, then one of its mains run. */
public class SequencerWebTest {

    private final HttpClient client = HttpClient.newHttpClient();

    private JsonNode send(HttpRequest.Builder request) throws Exception {
        HttpResponse<String> r = client.send(request.build(), HttpResponse.BodyHandlers.ofString());
        assertEquals(r.body(), 200, r.statusCode());
        return new ObjectMapper().readTree(r.body());
    }

    @Test
    public void uploadsASequencerAndRunsAMain() throws Exception {
        // Every request below is built on Main.BASE_URI, so it goes to the server started here.
        HttpServer server = Main.startServer();
        // Loaded from the classpath; if the resource is absent, in is null and the test fails at
        // readAllBytes.
        try (InputStream in = getClass().getResourceAsStream("/org/galvirio/ccs/subsystem/rafts/fpga/compiler/seq_1M.seq")) {
            String boundary = "b0undary";
            // The multipart body is built by hand: a single part named file, CRLF line ends,
            // closed by the boundary followed by two dashes.
            String body = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"seq_1M.seq\"\r\n"
                    + "Content-Type: application/octet-stream\r\n\r\n" + new String(in.readAllBytes()) + "\r\n--" + boundary + "--\r\n";
            JsonNode loaded = send(HttpRequest.newBuilder(URI.create(Main.BASE_URI + "sequencer"))
                    .header("Content-Type", "multipart/form-data; boundary=" + boundary).POST(HttpRequest.BodyPublishers.ofString(body)));
            assertEquals(10, loaded.get("channels").get("P2").asInt());
            assertEquals(0, loaded.get("mains").get("Run").asInt());

            // at most 3 repetitions: 6 slices of 500 ns, the clocks P1 (bit 9) and P2 (bit 10) in turn
            JsonNode data = send(HttpRequest.newBuilder(URI.create(Main.BASE_URI + "run/main/0"))).get("data");
            assertEquals(6, data.size());
            // 1 << 10 = 1024, so only P2's bit is set in the last slice. 2500 ns = 5 × 500 ns, the
            // start of the sixth slice.
            assertEquals(1 << 10, data.get(5).get("out").asInt());
            assertEquals(2500, data.get(5).get("time").asInt());
            // bins of 4 entries: the 6 entries make 2 bins
            assertEquals(2, send(HttpRequest.newBuilder(URI.create(Main.BASE_URI + "zoom?min=0&max=6&bins=4"))).size());
        } finally {
            server.stop(0);
        }
    }
}
