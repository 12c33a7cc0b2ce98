package org.galvirio.ccs.stubs.squadcast;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.galvirio.ccs.bootstrap.BootstrapResourceUtils;
import org.galvirio.ccs.command.annotations.Command;
import org.galvirio.ccs.framework.HasLifecycle;

/**
 * Stand-in for the Squadcast paging service, which can't be had here: a component that runs a
 * local HTTP server (on {@code localhost}, at the port given, 0 for a free one) while its agent
 * runs. It takes the incidents posted to its webhook {@code /webhook} (one open incident per
 * {@code event_id}; status {@code resolve} resolves it), and answers the REST calls: the token
 * exchange {@code GET /oauth/access-token}, {@code POST /v3/requests/status},
 * {@code GET /v3/incidents/{id}}, {@code POST /v3/incidents/{id}/acknowledge} and
 * {@code GET /v3/users/{id}}. An incident can be acknowledged "in its UI" by the command
 * {@code acknowledgeIncident}. Like the service, it keeps its incidents from one run to the next
 * (in the file {@code squadcast-stand-in.json} of the configuration directory).
 */
public class SquadcastServer implements HasLifecycle {

    private static final ObjectMapper JSON = new ObjectMapper();

    /** One incident, as the service keeps it. */
    public static class Incident {

        public String eventId;
        public String message;
        public String status = "triggered";
        public String assignedTo;
    }

    /** What the service keeps, as long as it runs and from one run to the next. */
    public static class State {

        public Map<String, Incident> incidents = new LinkedHashMap<>();
        public Map<String, String> incidentByRequest = new LinkedHashMap<>();
        public Map<String, String> users = new LinkedHashMap<>();
    }

    private final int port;
    private HttpServer server;
    private State state = new State();
    private final List<String> tokens = new ArrayList<>();

    public SquadcastServer(int port) {
        this.port = port;
    }

    /** The file that keeps the state: {@code squadcast-stand-in.json} in the configuration directory. */
    private static File stateFile() {
        return new File(BootstrapResourceUtils.getConfigDirectory(), "squadcast-stand-in.json");
    }

    @Override
    public synchronized void start() {
        try {
            if (stateFile().exists()) {
                state = JSON.readValue(stateFile(), State.class);
            }
            server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        } catch (IOException x) {
            throw new IllegalStateException("Cannot start the Squadcast stand-in on port " + port, x);
        }
        server.createContext("/", this::handle);
        server.start();
    }

    @Override
    public void shutdown() {
        HttpServer running;
        synchronized (this) {
            running = server;
            server = null;
        }
        // Stopped outside the lock: the server waits for a request in progress, which takes it.
        if (running != null) {
            running.stop(0);
        }
        synchronized (this) {
            if (running == null) {
                return;
            }
            try {
                stateFile().getParentFile().mkdirs();
                JSON.writeValue(stateFile(), state);
            } catch (IOException x) {
                throw new IllegalStateException("Cannot save the Squadcast stand-in's state", x);
            }
        }
    }

    @Command(type = Command.CommandType.QUERY, description = "The incidents posted to the stand-in")
    public synchronized String getIncidents() {
        StringBuilder out = new StringBuilder();
        state.incidents.forEach((id, i) -> out.append(id).append(' ').append(i.status).append(" event_id=").append(i.eventId)
                .append(" message=").append(i.message).append(i.assignedTo == null ? "" : " by " + state.users.get(i.assignedTo)).append('\n'));
        return out.toString();
    }

    @Command(type = Command.CommandType.ACTION, description = "Acknowledges an incident as a user of the web UI")
    public synchronized void acknowledgeIncident(String incidentId, String user) {
        Incident i = state.incidents.get(incidentId);
        if (i == null) {
            throw new IllegalArgumentException("No incident " + incidentId);
        }
        i.assignedTo = "user-" + user.hashCode();
        state.users.put(i.assignedTo, user);
        i.status = "acknowledged";
    }

    private void handle(HttpExchange x) throws IOException {
        String path = x.getRequestURI().getPath();
        String[] p = path.split("/");
        JsonNode body = x.getRequestMethod().equals("POST") ? JSON.readTree(x.getRequestBody().readAllBytes()) : null;
        Object answer;
        int code = 200;
        synchronized (this) {
            String auth = x.getRequestHeaders().getFirst("Authorization");
            if (path.equals("/webhook")) {
                answer = webhook(body);
                code = 202;
            } else if (path.equals("/oauth/access-token")) {
                String refresh = x.getRequestHeaders().getFirst("X-Refresh-Token");
                if (refresh == null || refresh.isBlank()) {
                    answer = Map.of("error", "no refresh token");
                    code = 401;
                } else {
                    tokens.add("token-" + tokens.size());
                    answer = Map.of("data", Map.of("access_token", tokens.get(tokens.size() - 1),
                            "expires_at", System.currentTimeMillis() / 1000 + 3600));
                }
            } else if (auth == null || !tokens.contains(auth.replace("Bearer ", ""))) {
                answer = Map.of("error", "not authorized");
                code = 401;
            } else if (path.equals("/v3/requests/status")) {
                Map<String, Object> statuses = new LinkedHashMap<>();
                body.get("request_ids").forEach(r -> statuses.put(r.asText(),
                        Map.of("incident_id", state.incidentByRequest.getOrDefault(r.asText(), ""))));
                answer = Map.of("requests_status", statuses);
            } else if (p.length >= 4 && p[2].equals("incidents") && state.incidents.containsKey(p[3])) {
                Incident i = state.incidents.get(p[3]);
                if (p.length == 5 && p[4].equals("acknowledge")) {
                    i.status = "acknowledged";
                }
                Map<String, Object> data = new LinkedHashMap<>();
                data.put("id", p[3]);
                data.put("status", i.status);
                data.put("assignedTo", i.assignedTo == null ? List.of() : List.of(Map.of("type", "user", "id", i.assignedTo)));
                answer = Map.of("data", data);
            } else if (p.length == 4 && p[2].equals("users") && state.users.containsKey(p[3])) {
                answer = Map.of("data", Map.of("username_for_display", state.users.get(p[3])));
            } else {
                answer = Map.of("error", "not found: " + path);
                code = 404;
            }
        }
        byte[] out = JSON.writeValueAsBytes(answer);
        x.getResponseHeaders().add("Content-Type", "application/json");
        x.sendResponseHeaders(code, out.length);
        try (OutputStream os = x.getResponseBody()) {
            os.write(out);
        }
    }

    private Object webhook(JsonNode body) {
        String eventId = body.path("event_id").asText();
        String incidentId = null;
        for (Map.Entry<String, Incident> e : state.incidents.entrySet()) {
            if (e.getValue().eventId.equals(eventId) && !e.getValue().status.equals("resolved")) {
                incidentId = e.getKey();
            }
        }
        if (body.path("status").asText().equals("resolve")) {
            if (incidentId != null) {
                state.incidents.get(incidentId).status = "resolved";
            }
        } else if (incidentId == null) {
            Incident i = new Incident();
            i.eventId = eventId;
            i.message = body.path("message").asText();
            incidentId = "INC-" + (state.incidents.size() + 1);
            state.incidents.put(incidentId, i);
        }
        String requestId = "REQ-" + (state.incidentByRequest.size() + 1);
        state.incidentByRequest.put(requestId, incidentId == null ? "" : incidentId);
        return Map.of("meta", Map.of("request_id", requestId, "status", "accepted"), "data", Map.of());
    }
}
