package org.galvirio.ccs.subsystem.alertdispatcher.squadcast;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Minimal client for the Squadcast v3 REST API.
 * <p>
 * Squadcast authenticates using a long-lived personal refresh token which must be exchanged for a short-lived bearer
 * token via the authentication endpoint. This client caches the bearer token and re-fetches it when it is close to
 * expiry. The state of a Squadcast incident is checked with a GET on the incident.
 */
public class SquadcastRestClient {

    private static final Logger LOG = Logger.getLogger(SquadcastRestClient.class.getName());

    private final String restBaseUrl;
    private final String authBaseUrl;
    private final String refreshToken;

    private final ObjectMapper mapper = new ObjectMapper();

    /**
     * Current bearer token and its expiry (millis since epoch). Guarded by {@link #tokenLock}.
     */
    private final Object tokenLock = new Object();
    private String accessToken;
    private long accessTokenExpiryMillis;

    /**
     * Re-fetch the bearer token this many milliseconds before it actually expires, to avoid racing the expiry boundary.
     */
    private static final long TOKEN_EXPIRY_SKEW_MILLIS = 60_000L;

    private static final int CONNECT_TIMEOUT_MILLIS = 5_000;
    private static final int READ_TIMEOUT_MILLIS = 10_000;

    /**
     *
     * @param restBaseUrl base url for the Squadcast REST api, e.g. https://api.squadcast.com.
     * @param authBaseUrl base url used to exchange the refresh token for an access token, e.g. https://auth.squadcast.com
     * @param refreshToken the Personal Refresh Token from the Squadcast user settings.
     */
    public SquadcastRestClient(String restBaseUrl, String authBaseUrl, String refreshToken) {
        this.restBaseUrl = stripTrailingSlash(restBaseUrl);
        this.authBaseUrl = stripTrailingSlash(authBaseUrl);
        this.refreshToken = refreshToken;
    }

    /**
     *
     * @return true if a refresh token is configured (i.e. a token exchange may be possible).
     */
    public boolean isConfigured() {
        // This checks only that a refresh token is present. It does not check the base urls or
        // whether the token will be accepted.
        return refreshToken != null && !refreshToken.isBlank();
    }

    /**
     * The state of a Squadcast incident: its id, its status, and the id of the user assigned to it (if any).
     */
    public static record IncidentStatus(String incidentId, String status, String acknowledgedBy) {

        /**
         *
         * @return true if Squadcast reports the incident as acknowledged.
         */
        public boolean isAcknowledged() {
            // Only an exact lowercase match counts. parseStatus lowercases the status it reads, so
            // any casing from the server matches.
            return "acknowledged".equals(status);
        }
    }

    /**
     * Acknowledge a Squadcast incident.
     *
     * @param incidentId the Squadcast incident id (as returned by
     * {@link #resolveIncidentId(java.lang.String)}).
     * @return true if the acknowledgement request was accepted.
     */
    public boolean acknowledge(String incidentId) {
        if (incidentId == null || incidentId.isBlank()) {
            LOG.log(Level.WARNING, "Cannot acknowledge Squadcast incident: no incident id.");
            return false;
        }
        try {
            String token = getAccessToken();
            URL url = new URL(restBaseUrl + "/v3/incidents/" + incidentId + "/acknowledge");
            HttpURLConnection con = (HttpURLConnection) url.openConnection();
            con.setConnectTimeout(CONNECT_TIMEOUT_MILLIS);
            con.setReadTimeout(READ_TIMEOUT_MILLIS);
            con.setRequestMethod("POST");
            con.setRequestProperty("Content-Type", "application/json");
            con.setRequestProperty("Accept", "application/json");
            con.setRequestProperty("Authorization", "Bearer " + token);
            con.setDoOutput(true);

            // The body is an empty JSON object, matching the declared Content-Type.
            // setDoOutput(true) above is required before getOutputStream().
            try (OutputStream os = con.getOutputStream()) {
                os.write("{}".getBytes(StandardCharsets.UTF_8));
            }

            // Any 2xx code counts as accepted.
            int code = con.getResponseCode();
            if (code >= 200 && code < 300) {
                LOG.log(Level.INFO, "Acknowledged Squadcast incident {0} (HTTP {1})", new Object[]{incidentId, code});
                // The success body is read to the end and then discarded.
                drain(con.getInputStream());
                return true;
            }
            // The detail comes from the error stream, which may be null. drain() then returns "".
            LOG.log(Level.WARNING, "Failed to acknowledge Squadcast incident {0}: HTTP {1}, {2}", new Object[]{incidentId, code, drain(con.getErrorStream())});
            return false;
        } catch (IOException e) {
            LOG.log(Level.WARNING, "Exception acknowledging Squadcast incident " + incidentId, e);
            return false;
        }
    }

    /**
     * Resolve a Squadcast user id to the user's display name, via the {@code GET /v3/users/{userId}} endpoint
     * ({@code username_for_display}).
     *
     * @param userId the Squadcast user id.
     * @return the user's display name, or null if it could not be resolved.
     */
    public String resolveUserName(String userId) {
        if (userId == null || userId.isBlank()) {
            return null;
        }
        try {
            String token = getAccessToken();
            // The id is URL-encoded so characters such as '/' or spaces stay within one path
            // segment.
            URL url = new URL(restBaseUrl + "/v3/users/" + URLEncoder.encode(userId, StandardCharsets.UTF_8));
            HttpURLConnection con = (HttpURLConnection) url.openConnection();
            con.setConnectTimeout(CONNECT_TIMEOUT_MILLIS);
            con.setReadTimeout(READ_TIMEOUT_MILLIS);
            con.setRequestMethod("GET");
            con.setRequestProperty("Accept", "application/json");
            con.setRequestProperty("Authorization", "Bearer " + token);

            int code = con.getResponseCode();
            if (code < 200 || code >= 300) {
                LOG.log(Level.WARNING, "Failed to resolve Squadcast user {0}: HTTP {1}, {2}", new Object[]{userId, code, drain(con.getErrorStream())});
                return null;
            }
            return parseUserName(drain(con.getInputStream()));
        } catch (IOException e) {
            LOG.log(Level.WARNING, "Exception resolving Squadcast user " + userId, e);
            return null;
        }
    }

    /**
     * Pull the display name out of a {@code GET /v3/users/{userId}} response body, reading the {@code username_for_display}
     * field. Package-private for unit testing.
     */
    String parseUserName(String body) {
        if (body == null || body.isBlank()) {
            return null;
        }
        try {
            JsonNode root = mapper.readTree(body);
            // The user may be wrapped in "data" or sit at the top level. If "data" is present but
            // not an object (e.g. JSON null), the result is null.
            JsonNode user = root.has("data") ? root.get("data") : root;
            if (user == null || user.isMissingNode() || !user.isObject()) {
                return null;
            }
            JsonNode nameNode = user.get("username_for_display");
            if (nameNode == null || nameNode.isNull()) {
                return null;
            }
            String name = nameNode.asText();
            // A blank display name is treated as unresolved, so callers only need to check for
            // null.
            return name.isBlank() ? null : name;
        } catch (IOException e) {
            LOG.log(Level.WARNING, "Failed to parse Squadcast user response: " + body, e);
            return null;
        }
    }

    /**
     * Resolve a webhook request_id to the Squadcast incident_id.
     * <p>
     * Queries the {@code POST /v3/requests/status} endpoint, which maps request_ids to incidents.
     *
     * @param requestId the request id from the webhook.
     * @return the incident id, or null if it could not be resolved.
     */
    public String resolveIncidentId(String requestId) {
        if (requestId == null || requestId.isBlank()) {
            return null;
        }
        try {
            String token = getAccessToken();
            URL url = new URL(restBaseUrl + "/v3/requests/status");
            HttpURLConnection con = (HttpURLConnection) url.openConnection();
            con.setConnectTimeout(CONNECT_TIMEOUT_MILLIS);
            con.setReadTimeout(READ_TIMEOUT_MILLIS);
            con.setRequestMethod("POST");
            con.setRequestProperty("Content-Type", "application/json");
            con.setRequestProperty("Accept", "application/json");
            con.setRequestProperty("Authorization", "Bearer " + token);
            con.setDoOutput(true);

            // The request body has the shape {"request_ids":["<requestId>"]}, with exactly one id
            // per call.
            String reqBody = mapper.writeValueAsString(Map.of("request_ids", List.of(requestId)));
            try (OutputStream os = con.getOutputStream()) {
                os.write(reqBody.getBytes(StandardCharsets.UTF_8));
            }

            int code = con.getResponseCode();
            if (code < 200 || code >= 300) {
                LOG.log(Level.WARNING, "Failed to resolve incident id for request {0}: HTTP {1}, {2}", new Object[]{requestId, code, drain(con.getErrorStream())});
                return null;
            }
            return parseIncidentId(requestId, drain(con.getInputStream()));
        } catch (IOException e) {
            LOG.log(Level.WARNING, "Exception resolving incident id for request " + requestId, e);
            return null;
        }
    }

    /**
     * Pull the incident id out of a {@code POST /v3/requests/status} response body. Package-private for unit testing.
     */
    String parseIncidentId(String requestId, String body) {
        if (body == null || body.isBlank()) {
            return null;
        }
        try {
            // The expected response shape is
            // {"requests_status":{"<requestId>":{"incident_id":"..."}}}. The entry is looked up by
            // the same request id that was sent.
            JsonNode statuses = mapper.readTree(body).get("requests_status");
            if (statuses == null) {
                return null;
            }
            JsonNode entry = statuses.get(requestId);
            if (entry == null || entry.get("incident_id") == null || entry.get("incident_id").isNull()) {
                return null;
            }
            String incidentId = entry.get("incident_id").asText();
            // A blank id maps to null, the same as a missing one.
            return incidentId.isBlank() ? null : incidentId;
        } catch (IOException e) {
            LOG.log(Level.WARNING, "Failed to parse requests/status response for " + requestId + ": " + body, e);
            return null;
        }
    }

    /**
     * Fetch the current state of a Squadcast incident, i.e. its status and the assigned user (if any).
     * <p>
     * Uses the {@code GET /v3/incidents/{incidentId}} endpoint.
     *
     * @param incidentId the Squadcast incident id.
     * @return the incident status, or null if it could not be retrieved.
     */
    public IncidentStatus getIncidentStatus(String incidentId) {
        if (incidentId == null || incidentId.isBlank()) {
            return null;
        }
        try {
            String token = getAccessToken();
            URL url = new URL(restBaseUrl + "/v3/incidents/" + URLEncoder.encode(incidentId, StandardCharsets.UTF_8));
            HttpURLConnection con = (HttpURLConnection) url.openConnection();
            con.setConnectTimeout(CONNECT_TIMEOUT_MILLIS);
            con.setReadTimeout(READ_TIMEOUT_MILLIS);
            con.setRequestMethod("GET");
            con.setRequestProperty("Accept", "application/json");
            con.setRequestProperty("Authorization", "Bearer " + token);

            int code = con.getResponseCode();
            if (code < 200 || code >= 300) {
                LOG.log(Level.WARNING, "Failed to query Squadcast incident {0}: HTTP {1}, {2}", new Object[]{incidentId, code, drain(con.getErrorStream())});
                return null;
            }
            return parseStatus(drain(con.getInputStream()));
        } catch (IOException e) {
            LOG.log(Level.WARNING, "Exception querying Squadcast incident " + incidentId, e);
            return null;
        }
    }

    /**
     * Pull the incident id, status and assigned user out of a {@code GET /v3/incidents/{incidentId}} response body.
     * <p>
     * The incident is read from the {@code data} object if present, otherwise from the root. The user is taken from
     * the entry of {@code assignedTo} with {@code type = user}. Package-private for unit testing.
     */
    IncidentStatus parseStatus(String body) {
        if (body == null || body.isBlank()) {
            return null;
        }
        try {
            JsonNode root = mapper.readTree(body);
            // The incident may be wrapped in "data" or sit at the top level, as in parseUserName.
            JsonNode incident = root.has("data") ? root.get("data") : root;
            if (incident == null || incident.isMissingNode() || !incident.isObject()) {
                return null;
            }
            JsonNode idNode = incident.get("id");
            String incidentId = (idNode == null || idNode.isNull()) ? null : idNode.asText();
            JsonNode statusNode = incident.get("status");
            // The status is lowercased so that IncidentStatus.isAcknowledged() matches regardless
            // of the server's casing.
            String status = (statusNode == null || statusNode.isNull()) ? null : statusNode.asText().toLowerCase();
            // The third field is the first user-type assignee, taken whatever the status is. It is
            // not proof that this user acknowledged the incident.
            String acknowledgedBy = userAssignee(incident.get("assignedTo"));
            return new IncidentStatus(incidentId, status, acknowledgedBy);
        } catch (IOException e) {
            LOG.log(Level.WARNING, "Failed to parse Squadcast incident response: " + body, e);
            return null;
        }
    }

    /**
     * Return the user id of the first {@code type = user} entry in an {@code assignedTo} array (the value of
     * {@code assignedTo[].id} of the entry with {@code type = user}), or null if there is none.
     */
    private static String userAssignee(JsonNode assignedTo) {
        if (assignedTo == null || !assignedTo.isArray()) {
            return null;
        }
        // The first entry whose type is "user" decides the result. Entries without a type, or of
        // other types, are skipped. A user entry with a null id returns null without looking at
        // later entries.
        for (JsonNode entry : assignedTo) {
            JsonNode type = entry.get("type");
            if (type != null && "user".equals(type.asText())) {
                JsonNode id = entry.get("id");
                return (id == null || id.isNull()) ? null : id.asText();
            }
        }
        return null;
    }

    /**
     * Return a valid bearer token, fetching a new one if required.
     */
    private String getAccessToken() throws IOException {
        // The lock is held across the HTTP exchange, so concurrent callers wait for one refresh
        // instead of each fetching a token. A slow auth server can block every caller for up to 5
        // s connect plus 10 s read.
        synchronized (tokenLock) {
            long now = System.currentTimeMillis();
            // A cached token is reused only while more than 60 s of validity remain. For example,
            // with expiry at 1,000,000 ms it is reused only while now < 940,000 ms.
            if (accessToken != null && now < accessTokenExpiryMillis - TOKEN_EXPIRY_SKEW_MILLIS) {
                return accessToken;
            }
            refreshAccessToken();
            // On a normal return, refreshAccessToken() has set accessToken. Any failure throws
            // instead, and the old cached values stay as they were.
            return accessToken;
        }
    }

    /**
     * Exchange the configured refresh token for a fresh bearer token and cache it.
     * <p>
     * The token is returned in the response body ({@code data.access_token}), and the refresh token is sent in the
     * {@code X-Refresh-Token} request header.
     */
    private void refreshAccessToken() throws IOException {
        URL url = new URL(authBaseUrl + "/oauth/access-token");
        HttpURLConnection con = (HttpURLConnection) url.openConnection();
        con.setConnectTimeout(CONNECT_TIMEOUT_MILLIS);
        con.setReadTimeout(READ_TIMEOUT_MILLIS);
        con.setRequestMethod("GET");
        con.setRequestProperty("Accept", "application/json");
        con.setRequestProperty("X-Refresh-Token", refreshToken);

        int code = con.getResponseCode();
        if (code < 200 || code >= 300) {
            // The IOException reaches each public method's catch block, which turns an auth
            // failure into its false or null result.
            throw new IOException("Squadcast token exchange failed: HTTP " + code + ", " + drain(con.getErrorStream()));
        }

        JsonNode root = mapper.readTree(drain(con.getInputStream()));
        JsonNode data = root.has("data") ? root.get("data") : root;
        JsonNode tokenNode = data.get("access_token");
        if (tokenNode == null || tokenNode.isNull()) {
            throw new IOException("Squadcast token exchange response had no access_token: " + root);
        }
        // The token and its expiry are both written under tokenLock, held by getAccessToken().
        accessToken = tokenNode.asText();

        /*
         * data.expires_at is a unix epoch time in seconds. Fall back to a 10 minute validity window if it is
         * absent.
         */
        JsonNode expiresAt = data.get("expires_at");
        if (expiresAt != null && expiresAt.isNumber()) {
            // Seconds are converted to millis, e.g. expires_at = 1,000 becomes 1,000,000 ms. Only
            // numeric nodes are accepted. A string value falls through to the fallback below.
            accessTokenExpiryMillis = expiresAt.asLong() * 1000L;
        } else {
            // The fallback is 600,000 ms from now. After the 60 s skew, that leaves 540,000 ms of
            // reuse.
            accessTokenExpiryMillis = System.currentTimeMillis() + (10 * 60 * 1000L);
        }
        LOG.log(Level.INFO, "Obtained Squadcast access token (expires at {0} ms)", accessTokenExpiryMillis);
    }

    private static String drain(InputStream in) {
        if (in == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        try (BufferedReader br = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            String line;
            // readLine() drops line terminators, so a multi-line body is joined without
            // separators. On a read error, the text read so far is returned.
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }
        } catch (IOException e) {
            LOG.log(Level.FINE, "Failed to read Squadcast response stream", e);
        }
        return sb.toString();
    }

    private static String stripTrailingSlash(String s) {
        if (s == null) {
            return "";
        }
        return s.endsWith("/") ? s.substring(0, s.length() - 1) : s;
    }
}
