package org.galvirio.ccs.subsystem.alertdispatcher.ccs;

import java.util.ArrayList;
import java.util.List;

import org.galvirio.ccs.bus.states.AlertState;
import org.galvirio.ccs.commons.annotations.ConfigurationParameter;
import org.galvirio.ccs.commons.annotations.ConfigurationParameterChanger;
import org.galvirio.ccs.subsystem.alertdispatcher.GenericAlertSeverity;
import org.galvirio.ccs.subsystem.alertdispatcher.config.SeverityRuleChain;

/**
 * Maps a configured-group alert {@link AlertState} to a {@link GenericAlertSeverity}.
 *
 * <p>Lookup order:
 * <ol>
 *   <li>Look up the configured {@link SeverityRuleChain} (built from
 *       {@code severityRules}).</li>
 *   <li>Fall back to the default
 *       {@link #defaultMap(AlertState) defaultMap} of
 *       {@code NOMINAL -> NOMINAL, WARNING -> WARNING, ALARM -> ALARM_SERIOUS}.</li>
 * </ol>
 */
public class AlertSeverityMapper {

    @ConfigurationParameter
    private volatile List<String> severityRules = new ArrayList<>();

    private volatile SeverityRuleChain chain = new SeverityRuleChain(new ArrayList<>());

    public GenericAlertSeverity map(String groupId, AlertState state) {
        GenericAlertSeverity mapped = chain.lookup(groupId).get(state);
        if (mapped != null) {
            return mapped;
        }
        return defaultMap(state);
    }

    public static GenericAlertSeverity defaultMap(AlertState state) {
        switch (state) {
            case NOMINAL:
                return GenericAlertSeverity.NOMINAL;
            case WARNING:
                return GenericAlertSeverity.WARNING;
            case ALARM:
                return GenericAlertSeverity.ALARM_SERIOUS;
            default:
                throw new IllegalArgumentException("Unknown alert state: " + state);
        }
    }

    /**
     * Replace the registered rules and rebuild the chain.
     */
    @ConfigurationParameterChanger(propertyName = "severityRules")
    public void setSeverityRules(List<String> severityRules) {
        this.severityRules = severityRules;
        this.chain = new SeverityRuleChain(severityRules);
    }
}
