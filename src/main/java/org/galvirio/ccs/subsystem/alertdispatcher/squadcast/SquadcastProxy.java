package org.galvirio.ccs.subsystem.alertdispatcher.squadcast;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A Proxy for interacting with a Squadcast webhook.
 *
 */
public class SquadcastProxy {

    private static final Logger LOG = Logger.getLogger(SquadcastProxy.class.getName());

    /**
     * Fixed at construction; every publish opens a new connection to it.
     */
    private URL url;

    // Bound how long a publish may block the caller. The publish runs on a dedicated
    // single-thread worker off the dispatcher core, but a hung connection would still
    // stall that worker (and queue up further incident creations), so keep both low.
    private static final int CONNECT_TIMEOUT_MILLIS = 5000;
    /**
     * A publish can wait 5 s to connect, and then up to 10 s for each read that receives no data.
     */
    private static final int READ_TIMEOUT_MILLIS = 10000;

    public SquadcastProxy(String payloadUrl) {
        try {
            url = new URL(payloadUrl);
        } catch (MalformedURLException e) {
            throw new RuntimeException("Failed to initialize Squadcast Proxy", e);
        }
    }

    /**
     * Accepts a SquadcastIncident POJO and attempts to publish it to a Squadcast
     * endpoint, returning the Squadcast {@code request_id} extracted from the
     * accepted-response body, or {@code null} if it could not be determined.
     *
     * @param incident The incident information to be posted.
     * @return The Squadcast request_id for the now-enqueued incident, or null
     * if the id could not be obtained.
     */
    public String publishSquadcastIncident(SquadcastIncident incident) {
        HttpURLConnection con;
        try {
            con = (HttpURLConnection) url.openConnection();
            con.setConnectTimeout(CONNECT_TIMEOUT_MILLIS);
            con.setReadTimeout(READ_TIMEOUT_MILLIS);
            con.setRequestMethod("POST");
            con.setRequestProperty("Content-Type", "application/json");
            con.setRequestProperty("Accept", "application/json");
            con.setDoOutput(true);

            // A JSON failure returns null before any response is read.
            try (OutputStream os = con.getOutputStream()) {
                ObjectMapper mapper = new ObjectMapper();
                // Encoded as UTF-8, while the Content-Type header names no charset.
                byte[] input = mapper.writeValueAsString(incident).getBytes("utf-8");
                os.write(input, 0, input.length);
            } catch (JsonProcessingException jpe) {
                LOG.log(Level.SEVERE, "Failed to post incident to squadcast", jpe);
                return null;
            }

            try (BufferedReader br = new BufferedReader(
                    new InputStreamReader(con.getInputStream()));) {
                StringBuilder content = new StringBuilder();
                String line = "";
                while ((line = br.readLine()) != null) {
                    content.append(line);
                    // Line breaks are normalized; the body is only parsed and logged.
                    content.append(System.lineSeparator());
                }
                String body = content.toString();
                LOG.log(Level.FINE, "Got response from squadcast: {0}", body);
                return parseRequestId(body);
            }
        } catch (Exception e) {
            LOG.log(Level.SEVERE, "Failed to create connection to squadcast", e);
            return null;
        }
    }

    /**
     * Pulls the {@code request_id} out of the webhook accepted-response body
     * ({@code {"meta":{"request_id":"...","status":"accepted"},...}}).
     */
    private String parseRequestId(String body) {
        if (body == null || body.isBlank()) {
            return null;
        }
        try {
            JsonNode meta = new ObjectMapper().readTree(body).get("meta");
            // A missing "meta", a missing "request_id" or a JSON null all give null; asText alone
            // would turn a JSON null into the string "null".
            if (meta == null || meta.get("request_id") == null || meta.get("request_id").isNull()) {
                return null;
            }
            return meta.get("request_id").asText();
        } catch (Exception e) {
            LOG.log(Level.WARNING, "Could not parse request_id from Squadcast webhook response: " + body, e);
            return null;
        }
    }
}
