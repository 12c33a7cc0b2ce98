/*
 * Creates one throwaway Squadcast incident and records its JSON in three states as redacted
 * fixture files. main runs a fixed sequence. It loads and checks the secrets properties, exchanges
 * the refresh token for an access token, posts a trigger to the webhook, pauses, and maps the
 * returned request_id to an incident_id. It then fetches the incident, acknowledges and fetches
 * it, and resolves and fetches it, saving each body. Every HTTP call goes through open, which sets
 * timeouts and headers, and send, which writes the body and throws on any status outside 200-299.
 * The token and incident id are passed as arguments, and the only shared state is the static
 * ObjectMapper.
 */
package org.galvirio.ccs.subsystem.alertdispatcher.squadcast;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

/**
 * Test harness: drive the live SquadCast webhook + REST API to generate a
 * real Squadcast incident and capture its JSON in the triggered /
 * acknowledged / resolved states as fixture files.
 *
 * <p>Flow:
 * <ol>
 *   <li>Read the secrets file.</li>
 *   <li>Mint an access token from the refresh token (auth base).</li>
 *   <li>POST a unique {@code trigger} to the webhook -> incident is created,
 *       {@code meta.request_id} returned.</li>
 *   <li>Call {@code POST /v3/requests/status} once to map request_id -> incident_id
 *       (no retry).</li>
 *   <li>GET /v3/incidents/{id} -> save as "triggered" state.</li>
 *   <li>POST /v3/incidents/{id}/acknowledge -> GET -> save "acknowledged".</li>
 *   <li>POST /v3/incidents/{id}/resolve -> GET -> save "resolved".</li>
 * </ol>
 * The incident is not deleted afterwards; review the fixture files before
 * committing them.
 *
 * <h3>Headers</h3>
 * Authenticated REST calls send {@code Authorization: Bearer <access_token>}
 * and {@code Accept: application/json}; the access token request sends
 * {@code X-Refresh-Token}. The webhook call sends no auth.
 *
 * <h3>Usage</h3>
 * <pre>
 *   mvn -pl main exec:java \
 *     -Dexec.mainClass=org.galvirio.ccs.subsystem.alertdispatcher.squadcast.CaptureIncidentFixtures
 * </pre>
 * Optional overrides:
 * <ul>
 *   <li>{@code squadcast.restBaseUrl} - default {@code https://api.squadcast.com}
 *   <li>{@code squadcast.authBaseUrl} - default {@code https://auth.squadcast.com}
 * </ul>
 *
 * <p>NOT a unit test. Run manually during development; output goes to
 * {@code src/test/resources/squadcast/} under {@code main/} if present, else
 * under the working directory, unless a second argument names the directory.
 */
public final class CaptureIncidentFixtures {

    /**
     * Resolved from user.home once, when the class is initialised; a first command-line argument
     * replaces it.
     */
    private static final String DEFAULT_SECRETS =
        System.getProperty("user.home") + "/ccs/etc/alert_dispatcher_secrets.properties";

    /**
     * Both keys must be present and non-blank in the secrets file, or require stops the run before
     * any network call.
     */
    private static final String REFRESH_TOKEN_KEY = "squadcastAlertHandler/refreshToken";
    private static final String PAYLOAD_URL_KEY   = "squadcastAlertHandler/payloadUrl";

    /**
     * Relative path, resolved against whichever base defaultOutputDir picks.
     */
    private static final String MODULE_RESOURCES = "src/test/resources/squadcast";

    /**
     * Both timeouts are applied to every connection in open, so a stalled endpoint fails the run
     * instead of hanging it.
     */
    private static final int CONNECT_TIMEOUT_MILLIS = 5_000;
    private static final int READ_TIMEOUT_MILLIS    = 10_000;

    /** Gap after POSTing the trigger before looking up the request_id (incident creation latency). */
    private static final long CREATION_PAUSE_MILLIS = 6_000;

    /**
     * Shared by parsing in every response handler and by the pretty printer in save.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    public static void main(String[] args) throws Exception {
        String secretsPath = args.length > 0 ? args[0] : DEFAULT_SECRETS;
        // The output directory can only be overridden when a secrets path is also given as the
        // first argument.
        Path outputDir = args.length > 1 ? Path.of(args[1]) : defaultOutputDir();
        // Trailing slash removed so that appending "/v3/..." cannot produce a double slash.
        String restBase = stripSlash(System.getProperty(
            "squadcast.restBaseUrl", "https://api.squadcast.com"));
        String authBase = stripSlash(System.getProperty(
            "squadcast.authBaseUrl", "https://auth.squadcast.com"));

        Properties props = new Properties();
        // A missing secrets file throws here, before the output directory is created.
        try (InputStream in = new FileInputStream(Path.of(secretsPath).toFile())) {
            props.load(in);
        }
        String refreshToken = require(props, REFRESH_TOKEN_KEY, secretsPath);
        String payloadUrl   = require(props, PAYLOAD_URL_KEY,   secretsPath);

        // No error if the directory already exists; later writes overwrite files of the same name.
        Files.createDirectories(outputDir);
        System.out.println("Output dir : " + outputDir.toAbsolutePath());
        System.out.println("REST base  : " + restBase);
        System.out.println("Auth base  : " + authBase);
        System.out.println();

        // Must come first: every REST call below sends this token as a Bearer header, while the
        // webhook call does not need it.
        String token = getAccessToken(authBase, refreshToken);
        System.out.println("Got access token (len " + token.length() + ")");

        // The millisecond timestamp makes the event_id unique per run, so the webhook opens a new
        // incident rather than matching an earlier one.
        String eventId = "capture-fixtures/" + System.currentTimeMillis();
        String requestId = triggerWebhook(payloadUrl, eventId);
        System.out.println("Triggered event_id=" + eventId + "  ->  request_id=" + requestId);

        System.out.println("Waiting " + (CREATION_PAUSE_MILLIS / 1000) + "s for incident creation...");
        // bridgeToIncidentId is called only once, so this pause must cover the time the server
        // takes to create the incident.
        Thread.sleep(CREATION_PAUSE_MILLIS);

        String incidentId = bridgeToIncidentId(restBase, token, requestId);
        System.out.println("Resolved incident_id=" + incidentId);
        System.out.println();

        save(outputDir.resolve("incident-triggered.json"),
             getIncident(restBase, token, incidentId));

        // The acknowledge, short wait and fetch order means each saved file reflects the state
        // change just requested.
        acknowledge(restBase, token, incidentId);
        Thread.sleep(2_000);
        save(outputDir.resolve("incident-acknowledged.json"),
             getIncident(restBase, token, incidentId));

        resolve(restBase, token, incidentId);
        Thread.sleep(2_000);
        save(outputDir.resolve("incident-resolved.json"),
             getIncident(restBase, token, incidentId));

        System.out.println();
        System.out.println("Done. Three fixtures written. REVIEW each for PII before committing.");
    }

    /** GET {authBase}/oauth/access-token with X-Refresh-Token; return data.access_token. */
    private static String getAccessToken(String authBase, String refreshToken) throws Exception {
        // No content type is passed, so the connection stays input-only and send is called with a
        // null body.
        HttpURLConnection con = open(authBase + "/oauth/access-token", "GET", null);
        con.setRequestProperty("X-Refresh-Token", refreshToken);
        String body = send(con, null);
        JsonNode root = MAPPER.readTree(body);
        // Accepts both a response wrapped in "data" and a flat one with access_token at the top
        // level.
        JsonNode data = root.has("data") ? root.get("data") : root;
        JsonNode tok = data.get("access_token");
        // A missing field and an explicit JSON null are both treated as failure, and the raw body
        // is put in the message.
        if (tok == null || tok.isNull())
            throw new IllegalStateException("No access_token in auth response: " + body);
        return tok.asText();
    }

    /** POST trigger to the webhook -> meta.request_id. */
    private static String triggerWebhook(String payloadUrl, String eventId) throws Exception {
        // The tags object marks the incident as coming from this harness.
        String reqBody =
            "{"
            + "\"event_id\":\"" + eventId + "\","
            + "\"status\":\"trigger\","
            + "\"message\":\"Capture fixtures (auto-resolved by the harness)\","
            + "\"description\":\"Throwaway incident created by CaptureIncidentFixtures\","
            + "\"tags\":{\"experiment\":\"capture-fixtures\"}"
            + "}";
        HttpURLConnection con = open(payloadUrl, "POST", "application/json");
        String body = send(con, reqBody);
        // If the body has no "meta" object, or meta has no request_id, the call fails with the raw
        // body.
        JsonNode meta = MAPPER.readTree(body).get("meta");
        if (meta == null || meta.get("request_id") == null)
            throw new IllegalStateException("No meta.request_id in webhook response: " + body);
        return meta.get("request_id").asText();
    }

    /** POST /v3/requests/status; return requests_status.{id}.incident_id. */
    private static String bridgeToIncidentId(String restBase, String token, String requestId)
            throws Exception {
        HttpURLConnection con = open(restBase + "/v3/requests/status", "POST", "application/json");
        con.setRequestProperty("Authorization", "Bearer " + token);
        // A single-element request_ids array; the response is keyed by that same id under
        // requests_status.
        String body = send(con, "{\"request_ids\":[\"" + requestId + "\"]}");
        JsonNode statuses = MAPPER.readTree(body).get("requests_status");
        // Each level is checked, so a missing map, a missing entry for this id, or an entry
        // without incident_id all produce the same error.
        if (statuses == null || statuses.get(requestId) == null
                || statuses.get(requestId).get("incident_id") == null) {
            throw new IllegalStateException(
                "No incident_id for request " + requestId + " in: " + body);
        }
        return statuses.get(requestId).get("incident_id").asText();
    }

    /** GET /v3/incidents/{id}. */
    private static String getIncident(String restBase, String token, String incidentId)
            throws Exception {
        HttpURLConnection con = open(restBase + "/v3/incidents/" + incidentId, "GET", null);
        con.setRequestProperty("Authorization", "Bearer " + token);
        // Returns the raw body unparsed; save does the parsing and redaction.
        return send(con, null);
    }

    /** POST /v3/incidents/{id}/acknowledge. */
    private static void acknowledge(String restBase, String token, String incidentId)
            throws Exception {
        HttpURLConnection con = open(
            restBase + "/v3/incidents/" + incidentId + "/acknowledge",
            "POST", "application/json");
        con.setRequestProperty("Authorization", "Bearer " + token);
        // An empty JSON object is sent because send only writes a body when it is non-null, and
        // this connection expects output.
        send(con, "{}");
        System.out.println("Acknowledged " + incidentId);
    }

    /** POST /v3/incidents/{id}/resolve. */
    private static void resolve(String restBase, String token, String incidentId)
            throws Exception {
        HttpURLConnection con = open(
            restBase + "/v3/incidents/" + incidentId + "/resolve",
            "POST", "application/json");
        con.setRequestProperty("Authorization", "Bearer " + token);
        send(con, "{}");
        System.out.println("Resolved " + incidentId);
    }

    /**
     * Parses, redacts, pretty-prints, then writes with a trailing line separator, so each fixture
     * ends with a newline.
     */
    private static void save(Path dest, String rawBody) throws Exception {
        JsonNode root = MAPPER.readTree(rawBody);
        redactInPlace(root);
        String pretty = MAPPER.writerWithDefaultPrettyPrinter().writeValueAsString(root);
        Files.writeString(dest, pretty + System.lineSeparator());
        System.out.println("Wrote " + dest.getFileName() + ":");
        System.out.println(pretty);
        System.out.println();
    }

    /**
     * Redact known-sensitive values before persisting to a fixture file:
     * log entries ("logs"), user objects' identifying fields and "userId".
     */
    private static void redactInPlace(JsonNode node) {
        // Walks the whole tree depth-first and mutates it in place. For example
        // {"type":"user","id":"u1","email":"x"} becomes
        // {"type":"user","id":"REDACTED-USER-ID","email":"REDACTED-USER-EMAIL"}.
        if (node.isObject()) {
            ObjectNode obj = (ObjectNode) node;
            // Replacing "logs" before the recursion below means the original log entries are never
            // visited, because the field is now a plain string.
            if (obj.has("logs")) {
                obj.put("logs", "REDACTED-LOG-OMITTED");
            }
            JsonNode type = obj.get("type");
            if (type != null && "user".equals(type.asText())) {
                for (String field : new String[]{"id", "name", "email",
                                                 "first_name", "last_name", "username"}) {
                    if (obj.has(field))
                        obj.put(field, "REDACTED-USER-" + field.toUpperCase());
                }
            }
            // Matched on any object, whatever its type field holds.
            if (obj.has("userId")) {
                obj.put("userId", "REDACTED-USER-ID");
            }
            // Children are visited after this object's own fields are rewritten, so redacted
            // string values are reached but change nothing.
            obj.fields().forEachRemaining(e -> redactInPlace(e.getValue()));
        } else if (node.isArray()) {
            node.forEach(CaptureIncidentFixtures::redactInPlace);
        }
    }

    private static HttpURLConnection open(String url, String method, String contentType)
            throws Exception {
        // openConnection does not connect yet; headers can still be set by the callers after this
        // returns.
        HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
        con.setConnectTimeout(CONNECT_TIMEOUT_MILLIS);
        con.setReadTimeout(READ_TIMEOUT_MILLIS);
        con.setRequestMethod(method);
        con.setRequestProperty("Accept", "application/json");
        // Only requests with a content type enable output, so callers must pass one whenever send
        // will be given a body.
        if (contentType != null) {
            con.setRequestProperty("Content-Type", contentType);
            con.setDoOutput(true);
        }
        return con;
    }

    private static String send(HttpURLConnection con, String requestBody) throws Exception {
        if (requestBody != null) {
            try (OutputStream os = con.getOutputStream()) {
                os.write(requestBody.getBytes(StandardCharsets.UTF_8));
            }
        }
        // Reading the status code sends the request if it has not been sent already.
        int code = con.getResponseCode();
        boolean ok = code >= 200 && code < 300;
        // For error statuses the error stream may be null; drain turns that into an empty string.
        String body = drain(ok ? con.getInputStream() : con.getErrorStream());
        if (!ok) {
            throw new IllegalStateException(
                con.getRequestMethod() + " " + con.getURL() + " -> HTTP " + code + ": " + body);
        }
        return body;
    }

    private static String drain(InputStream in) {
        if (in == null) return "";
        StringBuilder sb = new StringBuilder();
        try (BufferedReader br = new BufferedReader(
                new InputStreamReader(in, StandardCharsets.UTF_8))) {
            String line;
            while ((line = br.readLine()) != null) sb.append(line);
        } catch (Exception e) {
            // A read failure returns a placeholder rather than throwing, so the error surfaces
            // later when the text is parsed.
            return "<failed to read response: " + e.getMessage() + ">";
        }
        return sb.toString();
    }

    private static Path defaultOutputDir() {
        Path moduleMarker = Path.of("main", "pom.xml");
        // From the repository root (where main/pom.xml exists) this gives
        // main/src/test/resources/squadcast; otherwise ./src/test/resources/squadcast.
        Path base = Files.exists(moduleMarker) ? Path.of("main") : Path.of(".");
        return base.resolve(MODULE_RESOURCES);
    }

    private static String require(Properties props, String key, String secretsPath) {
        String v = props.getProperty(key);
        // A blank value counts as missing.
        if (v == null || v.isBlank())
            throw new IllegalStateException("No " + key + " in " + secretsPath);
        return v;
    }

    private static String stripSlash(String s) {
        return s.endsWith("/") ? s.substring(0, s.length() - 1) : s;
    }

    private CaptureIncidentFixtures() {}
}
