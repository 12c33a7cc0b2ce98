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
 * Experiment (sibling of {@link WebhookAckExperiment}) — checks whether the
 * configured <em>webhook</em> supports the full lifecycle: open with
 * {@code status="trigger"}, then resolve with {@code status="resolve"} on the
 * same {@code event_id}.
 *
 * <p>After running, look at the incident in Squadcast for the printed
 * {@code event_id} and check whether it shows <b>resolved</b>.
 *
 * <p>The optional first argument is the path of the secrets properties file.
 */
public final class WebhookResolveExperiment {

    /**
     * Built from user.home once, at class load; the first argument overrides it.
     */
    private static final String DEFAULT_SECRETS =
            System.getProperty("user.home") + "/ccs/etc/alert_dispatcher_secrets.properties";
    private static final String PAYLOAD_URL_KEY = "squadcastAlertHandler/payloadUrl";

    public static void main(String[] args) throws Exception {
        String secretsPath = args.length > 0 ? args[0] : DEFAULT_SECRETS;
        Properties props = new Properties();
        // If the secrets file is absent, the exception leaves main before the trigger is posted.
        try (InputStream in = new FileInputStream(Path.of(secretsPath).toFile())) {
            props.load(in);
        }
        String payloadUrl = props.getProperty(PAYLOAD_URL_KEY);
        // Whitespace-only counts as absent.
        if (payloadUrl == null || payloadUrl.isBlank()) {
            System.err.println("No " + PAYLOAD_URL_KEY + " in " + secretsPath);
            // Stops the JVM, so post is never reached with a null URL.
            System.exit(1);
        }

        // one fixed event_id so both POSTs target the SAME incident
        String eventId = "webhook-resolve-experiment/" + System.currentTimeMillis();
        // the last path segment of the webhook URL carries its key, so it is masked
        int slash = payloadUrl.lastIndexOf('/');
        // Only the last segment is hidden. With no '/', the whole URL is replaced by "***".
        System.out.println("Webhook: " + (slash >= 0 ? payloadUrl.substring(0, slash + 1) + "***" : "***"));
        System.out.println("event_id: " + eventId);
        System.out.println();

        // 1. open the incident
        post(payloadUrl, eventId, "trigger", "Webhook resolve experiment",
                "Step 1: open the incident");
        // Resolve depends on the incident opened by the trigger. The 2 s pause separates the two
        // POSTs.
        pause();

        // 2. resolve it on the same event_id via the webhook
        post(payloadUrl, eventId, "resolve", "Webhook resolve experiment",
                "Step 2: resolve the incident");

        System.out.println();
        System.out.println("Done. Check the incident in Squadcast for event_id=" + eventId);
        System.out.println("  - If it shows RESOLVED, the webhook trigger->resolve lifecycle works.");
        System.out.println("  - If it is still TRIGGERED, the resolve POST did not match the incident.");
    }

    private static void post(String payloadUrl, String eventId, String status,
            String message, String description) throws Exception {
        // No JSON escaping is done, so the values must not contain quotes or backslashes. All
        // callers pass fixed literals and eventId.
        String body = String.format(
                "{\"event_id\":\"%s\",\"status\":\"%s\",\"message\":\"%s\",\"description\":\"%s\","
                + "\"tags\":{\"experiment\":\"webhook-resolve\"}}",
                eventId, status, message, description);
        System.out.println("POST status=\"" + status + "\"  ->  " + body);
        HttpURLConnection con = (HttpURLConnection) new URL(payloadUrl).openConnection();
        // Timeouts throw; a failure on the trigger means the resolve is never sent.
        con.setConnectTimeout(5_000);
        con.setReadTimeout(10_000);
        con.setRequestMethod("POST");
        con.setRequestProperty("Content-Type", "application/json");
        con.setRequestProperty("Accept", "application/json");
        con.setDoOutput(true);
        // Closing flushes the body before getResponseCode waits for the reply.
        try (OutputStream os = con.getOutputStream()) {
            os.write(body.getBytes(StandardCharsets.UTF_8));
        }
        int code = con.getResponseCode();
        // Anything outside 200–299 is read from the error stream; a null stream prints as empty.
        String resp = drain(code >= 200 && code < 300 ? con.getInputStream() : con.getErrorStream());
        System.out.println("  HTTP " + code + "  " + resp);
        System.out.println();
    }

    private static void pause() throws InterruptedException {
        Thread.sleep(2000);
    }

    /**
     * Newlines are discarded and read errors are returned as text rather than thrown.
     */
    private static String drain(InputStream in) {
        if (in == null) return "";
        StringBuilder sb = new StringBuilder();
        try (BufferedReader br = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            String line;
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }
        } catch (Exception e) {
            return "<failed to read response: " + e.getMessage() + ">";
        }
        return sb.toString();
    }

    /**
     * Not meant to be instantiated.
     */
    private WebhookResolveExperiment() {
    }
}
