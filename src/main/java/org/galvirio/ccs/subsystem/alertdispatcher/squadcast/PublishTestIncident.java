package org.galvirio.ccs.subsystem.alertdispatcher.squadcast;

import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.Properties;

import org.galvirio.ccs.subsystem.alertdispatcher.AlertNotification;
import org.galvirio.ccs.subsystem.alertdispatcher.GenericAlertSeverity;

/**
 * One-shot smoke test for SquadcastProxy.publishSquadcastIncident.
 *
 * <p>Reads {@code ~/ccs/etc/alert_dispatcher_secrets.properties} for the
 * {@code squadcastAlertHandler/payloadUrl} (override with an optional first
 * CLI argument), builds a SquadcastIncident from a synthetic AlertNotification
 * (severity ALARM_SERIOUS), and POSTs it through the proxy.
 *
 * <p>Use to confirm end-to-end connectivity from the developer's machine to
 * Squadcast.
 *
 * <p>NOT a unit test. Run manually via maven-exec-plugin (override
 * default main class):
 * <pre>
 *   mvn -pl main exec:java \
 *     -Dexec.mainClass=org.galvirio.ccs.subsystem.alertdispatcher.squadcast.PublishTestIncident
 * </pre>
 */
public final class PublishTestIncident {

    private static final String DEFAULT_SECRETS =
        System.getProperty("user.home") + "/ccs/etc/alert_dispatcher_secrets.properties";

    private static final String PAYLOAD_URL_KEY = "squadcastAlertHandler/payloadUrl";

    public static void main(String[] args) throws Exception {
        // The optional first argument replaces the default secrets path.
        String secretsPath = args.length > 0 ? args[0] : DEFAULT_SECRETS;

        Properties props = new Properties();
        try (InputStream in = new FileInputStream(Path.of(secretsPath).toFile())) {
            props.load(in);
        }
        String payloadUrl = props.getProperty(PAYLOAD_URL_KEY);
        // Exits with status 1 before any network call, so no incident is posted without a URL.
        if (payloadUrl == null || payloadUrl.isBlank()) {
            System.err.println("No " + PAYLOAD_URL_KEY + " in " + secretsPath);
            System.exit(1);
        }

        System.out.println("Posting test incident to Squadcast webhook from " + secretsPath);

        AlertNotification notif = new AlertNotification();
        // The millisecond suffix keeps each run's alert id distinct.
        notif.setAlertId("manual-test/" + System.currentTimeMillis());
        notif.setSeverity(GenericAlertSeverity.ALARM_SERIOUS);
        notif.setReason("Manual Squadcast smoke test");
        notif.setDescription("Throwaway test incident posted by PublishTestIncident");

        SquadcastIncident incident = SquadcastIncident.fromAlertNotification(notif);
        // The tag is added after conversion, so it appears only in this payload.
        incident.getTags().put("cluster", "manual-test");

        System.out.println("Incident payload: " + incident);

        SquadcastProxy proxy = new SquadcastProxy(payloadUrl);
        proxy.publishSquadcastIncident(incident);

        // The event_id printed is read back from the incident, so it matches what was sent.
        System.out.println("Done. Check Squadcast for event_id=" + incident.getAlertId());
    }

    private PublishTestIncident() {}
}
