package org.galvirio.ccs.subsystem.alertdispatcher.squadcast;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Properties;

/**
 * Experiment — can Squadcast's <em>webhook</em> acknowledge an
 * incident, or only its REST API?
 *
 * <p>Posts to the configured integration webhook a trigger followed by two
 * "ack" payloads and prints the responses. After running it, look at the
 * incident in Squadcast for the printed {@code event_id} and see whether it
 * flipped to <b>acknowledged</b> or is still <b>triggered</b>. It never
 * resolves the incident.
 *
 * <p>The optional first argument is the path of the secrets properties file.
 */
public final class WebhookAckExperiment {

    /**
     * Resolved from user.home once, when the class loads; a path given as the first argument
     * replaces it.
     */
    private static final String DEFAULT_SECRETS =
            System.getProperty("user.home") + "/ccs/etc/alert_dispatcher_secrets.properties";
    private static final String PAYLOAD_URL_KEY = "squadcastAlertHandler/payloadUrl";

    public static void main(String[] args) throws Exception {
        String secretsPath = args.length > 0 ? args[0] : DEFAULT_SECRETS;
        Properties props = new Properties();
        // A missing or unreadable file throws out of main before anything is posted.
        try (InputStream in = new FileInputStream(Path.of(secretsPath).toFile())) {
            props.load(in);
        }
        String payloadUrl = props.getProperty(PAYLOAD_URL_KEY);
        // A blank value counts as missing, so post never receives an empty URL.
        if (payloadUrl == null || payloadUrl.isBlank()) {
            System.err.println("No " + PAYLOAD_URL_KEY + " in " + secretsPath);
            // Exits here, so the later steps never run with a null URL.
            System.exit(1);
        }

        // one fixed event_id so all three POSTs target the SAME incident
        String eventId = "webhook-ack-experiment/" + System.currentTimeMillis();
        // the last path segment of the webhook URL carries its key, so it is masked
        int slash = payloadUrl.lastIndexOf('/');
        System.out.println("Webhook: " + (slash >= 0 ? payloadUrl.substring(0, slash + 1) + "***" : "***"));
        System.out.println("event_id: " + eventId);
        System.out.println();

        // 1. open the incident
        post(payloadUrl, eventId, "trigger", "Webhook ack experiment",
                "Step 1: open the incident");
        // The trigger must be sent before any ack. The 2 s pause keeps the requests from arriving
        // back to back.
        pause();

        // 2. try to acknowledge the same incident via the webhook
        post(payloadUrl, eventId, "acknowledge", "Webhook ack experiment",
                "Step 2: try status=acknowledge");
        pause();

        // 3. variant with status "acknowledged"
        post(payloadUrl, eventId, "acknowledged", "Webhook ack experiment",
                "Step 3: try status=acknowledged");

        System.out.println();
        System.out.println("Done. Now check the incident in Squadcast for event_id=" + eventId);
        System.out.println("  - If it shows ACKNOWLEDGED, the webhook can ack after all.");
        System.out.println("  - If it is still TRIGGERED, ack must go through the REST API (as designed).");
        System.out.println("Remember to resolve the incident by hand — this experiment never resolves it.");
    }

    private static void post(String payloadUrl, String eventId, String status,
            String message, String description) throws Exception {
        // Values are inserted without JSON escaping, so arguments must not contain quotes or
        // backslashes. Callers pass only fixed text and the generated event_id.
        String body = String.format(
                "{\"event_id\":\"%s\",\"status\":\"%s\",\"message\":\"%s\",\"description\":\"%s\","
                + "\"tags\":{\"experiment\":\"webhook-ack\"}}",
                eventId, status, message, description);
        System.out.println("POST status=\"" + status + "\"  ->  " + body);
        HttpURLConnection con = (HttpURLConnection) new URL(payloadUrl).openConnection();
        // A connect or read timeout throws out of main, which skips every remaining step.
        con.setConnectTimeout(5_000);
        con.setReadTimeout(10_000);
        con.setRequestMethod("POST");
        con.setRequestProperty("Content-Type", "application/json");
        con.setRequestProperty("Accept", "application/json");
        con.setDoOutput(true);
        // Closing the stream finishes the body before the response is read.
        try (OutputStream os = con.getOutputStream()) {
            os.write(body.getBytes(StandardCharsets.UTF_8));
        }
        int code = con.getResponseCode();
        // Non-2xx bodies come from the error stream, which may be null; drain turns null into "".
        String resp = drain(code >= 200 && code < 300 ? con.getInputStream() : con.getErrorStream());
        System.out.println("  HTTP " + code + "  " + resp);
        System.out.println();
    }

    private static void pause() throws InterruptedException {
        Thread.sleep(2000);
    }

    /**
     * Never throws. A read failure becomes a marker string, so the later steps still run.
     */
    private static String drain(InputStream in) {
        if (in == null) return "";
        StringBuilder sb = new StringBuilder();
        try (BufferedReader br = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            String line;
            while ((line = br.readLine()) != null) {
                // Line breaks are dropped, so a multi-line response prints on one line.
                sb.append(line);
            }
        } catch (Exception e) {
            return "<failed to read response: " + e.getMessage() + ">";
        }
        return sb.toString();
    }

    /**
     * Static entry point only; never instantiated.
     */
    private WebhookAckExperiment() {
    }
}
