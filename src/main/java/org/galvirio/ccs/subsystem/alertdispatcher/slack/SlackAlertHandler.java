/*
 * Turns alert notifications into Slack Block Kit messages and posts them as JSON to the webhook
 * URL in payloadUrl. processAlertNotification filters each status change through
 * shouldPostToSlack, then sendAlertToSlack builds header, section and context blocks and posts
 * them. init must run before any send, because it creates both the web target and the ObjectMapper
 * that sendAlertToSlack uses. shutdown closes the client shared by all sends.
 */
package org.galvirio.ccs.subsystem.alertdispatcher.slack;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.Response;

import org.galvirio.ccs.commons.annotations.ConfigurationParameter;
import org.galvirio.ccs.framework.HasLifecycle;
import org.galvirio.ccs.subsystem.alertdispatcher.AlertNotification;
import org.galvirio.ccs.subsystem.alertdispatcher.DispatchContext;
import org.galvirio.ccs.subsystem.alertdispatcher.GenericAlertSeverity;
import org.galvirio.ccs.subsystem.alertdispatcher.RoutingAlertHandler;

public class SlackAlertHandler extends RoutingAlertHandler implements HasLifecycle {
    
    @ConfigurationParameter(isFinal = true)
    public volatile String payloadUrl = "";
    
    @ConfigurationParameter(isFinal = true)
    public volatile List<String> tags = new ArrayList<>();
    
    /**
     * Created together with the handler and shared by every post; shutdown closes it, so sends are
     * expected only between init and shutdown.
     */
    private final Client client = ClientBuilder.newClient();
    private WebTarget serv;
    private ObjectMapper mapper;
    private static final Logger LOG = Logger.getLogger(SlackAlertHandler.class.getName());
    private static final DateTimeFormatter dtf = DateTimeFormatter.ofPattern("HH:mm:ss dd MMM yyyy");
    
    private static final Set<String> BROADCAST_MENTIONS = Set.of("channel", "here", "everyone");
    
    @Override
    public void init() {
        // The target is fixed from payloadUrl as it stands when init runs.
        serv = client.target(payloadUrl);
        mapper = new ObjectMapper();
    }
    
    @Override
    public void shutdown() {
        client.close();
    }
    
    void sendAlertToSlack(AlertNotification notification) {
        try {
            String severity = notification.getSeverity().name();
            // Only NOMINAL clears this flag, so recovery posts mention nobody while WARNING and
            // every other severity carry the configured tags.
            boolean addTags = true;
            String severityEmoji;
            switch (severity) {
                case "NOMINAL":
                    severityEmoji = ":large_green_circle:";
                    addTags = false;
                    break;
                case "WARNING":
                    severityEmoji = ":large_yellow_circle:";
                    break;
                // Any severity other than NOMINAL and WARNING falls here and gets the red marker.
                default:
                    severityEmoji = ":red_circle:";
                    break;
            }

            ObjectNode textNode = mapper.createObjectNode();
            textNode.put("type", "plain_text");
            // For a WARNING alert with id x this gives ":large_yellow_circle: WARNING x".
            textNode.put("text", severityEmoji + " " + severity + " " + notification.getAlertId());

            ObjectNode headerBlock = mapper.createObjectNode();
            headerBlock.put("type", "header");
            headerBlock.set("text", textNode);

            ObjectNode sectionTextNode = mapper.createObjectNode();
            sectionTextNode.put("type", "mrkdwn");

            String cause = "*Cause*: `" + notification.getReason() + "`\n";
            // Each tag becomes a mention followed by a space, then a newline ends the line; tags
            // [here, U42] append "<!here> <@U42> \n".
            if (addTags && !tags.isEmpty()) {
                for (String t : tags) {
                    cause += formatMention(t) + " ";
                }
                cause += "\n";
            }

            sectionTextNode.put("text", cause);

            ObjectNode sectionBlock = mapper.createObjectNode();
            sectionBlock.put("type", "section");
            sectionBlock.set("text", sectionTextNode);

            ObjectNode contextTextNode = mapper.createObjectNode();
            contextTextNode.put("type", "mrkdwn");

            // The creation time is epoch milliseconds shown in the JVM's default zone, so the
            // displayed clock time depends on the host's zone setting.
            LocalDateTime date = LocalDateTime.ofInstant(
                    Instant.ofEpochMilli(notification.getCreationTimestamp()),
                    ZoneId.systemDefault()
            );
            String inlineContext
                    = "• Time:         " + date.format(dtf) + "\n"
                    + "• Description:  " + notification.getDescription() + "\n";

            contextTextNode.put("text", inlineContext);

            ArrayNode contextElements = mapper.createArrayNode();
            contextElements.add(contextTextNode);

            ObjectNode contextBlock = mapper.createObjectNode();
            contextBlock.put("type", "context");
            contextBlock.set("elements", contextElements);

            ArrayNode blocks = mapper.createArrayNode();
            blocks.add(headerBlock);
            blocks.add(sectionBlock);
            blocks.add(contextBlock);

            ObjectNode payload = mapper.createObjectNode();
            payload.set("blocks", blocks);

            // A serialization failure jumps to the catch below, which prints the trace, and
            // nothing is posted.
            final String json = mapper.writeValueAsString(payload);

            LOG.log(Level.FINER, () -> "Sending json: \n" + json);

            // try-with-resources closes the response; its status is only logged at FINER and not
            // inspected.
            try (Response response = serv.request("application/json")
                    .post(Entity.entity(json, "application/json"))) {

                LOG.log(Level.FINER, "Got response {0}", response);

            }
        } catch (JsonProcessingException jpe) {
            jpe.printStackTrace();
        }

    }

    String formatMention(String tag) {
        if (BROADCAST_MENTIONS.contains(tag.toLowerCase())) {
            return "<!" + tag.toLowerCase() + ">";
        }
        if (tag.startsWith("S")) {
            return "<!subteam^" + tag + ">";
        }
        return "<@" + tag + ">";
    }
    
    @Override
    public String getName() {
        return "slack";
    }
    
    /**
     * @see RoutingAlertHandler#processAlertNotification
     *
     *      <p>
     *      Posts the notification to Slack when {@link #shouldPostToSlack} accepts the
     *      status transition.
     */
    @Override
    protected void processAlertNotification(AlertNotification oldNotif, AlertNotification newNotif, DispatchContext ctx) {
        // Logged before the filter, so notifications that shouldPostToSlack rejects still appear
        // at FINE.
        LOG.log(Level.FINE, "Sending notification to SLACK : {0}", newNotif);
        if (shouldPostToSlack(oldNotif, newNotif)) {
            sendAlertToSlack(newNotif);
        }
    }

    /**
     * Whether a status transition should surface as a Slack post. A clear never posts;
     * otherwise a post is made whenever the severity differs from the previous one
     * ({@code null}, no prior state, counts as a change).
     *
     * @param oldNotif the previous notification ({@code null} if none yet seen)
     * @param newNotif the incoming notification
     * @return whether to notify Slack
     */
    boolean shouldPostToSlack(AlertNotification oldNotif, AlertNotification newNotif) {
        // Checked first, so a clear stays silent even when its severity differs from the previous
        // one.
        if (newNotif.isCleared()) {
            return false;
        }
        GenericAlertSeverity oldSeverity = oldNotif == null ? null : oldNotif.getSeverity();
        // Enum constants are singletons, so reference comparison is enough: null to WARNING posts,
        // WARNING to WARNING does not, and WARNING to NOMINAL posts if it is not a clear.
        return oldSeverity != newNotif.getSeverity();
    }
    
    
}
