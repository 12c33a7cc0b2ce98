package org.galvirio.ccs;

import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import org.galvirio.ccs.bus.data.AgentInfo;
import org.galvirio.ccs.bus.data.AgentLock;
import org.galvirio.ccs.bus.data.ConfigurationInfo;
import org.galvirio.ccs.bus.data.KeyValueData;
import org.galvirio.ccs.bus.data.RaisedAlertSummary;
import org.galvirio.ccs.bus.messages.StatusSubsystemData;
import org.galvirio.ccs.bus.states.OperationalState;
import org.galvirio.ccs.bus.states.StateBundle;
import org.galvirio.ccs.command.annotations.Command;
import org.galvirio.ccs.services.AgentLockService;
import org.galvirio.ccs.services.AgentStateService;
import org.galvirio.ccs.services.UnauthorizedLevelException;
import org.galvirio.ccs.services.UnauthorizedLockException;
import org.galvirio.ccs.utilities.logging.Logger;

/**
 * A worker agent: it publishes its data on the status bus, and answers the commands common to
 * all subsystems (configuration and mode), besides those of its components.
 */
public class Subsystem extends Agent {

    public Subsystem(String name, AgentInfo.AgentType type) {
        super(name, type);
    }

    public Subsystem(String name) {
        this(name, AgentInfo.AgentType.WORKER);
    }

    /** Publishes data (a value, or a list of them) on the status bus. */
    public void publishSubsystemDataOnStatusBus(KeyValueData data) {
        sendStatusMessage(new StatusSubsystemData(data));
    }

    public Logger getLogger() {
        return LOG;
    }

    /** Sets the agent's states; see {@link AgentStateService#updateAgentState}. */
    public void updateAgentState(Enum<?>... states) {
        getAgentService(AgentStateService.class).updateAgentState(states);
    }

    /** Waits until the agent's states satisfy the predicate; false if the time ran out. */
    public boolean waitFor(Predicate<StateBundle> predicate, long timeout, TimeUnit unit) throws InterruptedException {
        return getAgentService(AgentStateService.class).waitFor(predicate, timeout, unit);
    }

    @Command(type = Command.CommandType.ACTION, description = "Locks the subsystem for a user, held by one of its agents")
    public AgentLock lock(String owner, String holder) throws UnauthorizedLockException {
        return getAgentService(AgentLockService.class).lock(owner, holder);
    }

    @Command(type = Command.CommandType.ACTION, description = "Makes another agent of the user the holder of its lock")
    public AgentLock attachLock(String owner, String holder) throws UnauthorizedLockException {
        return getAgentService(AgentLockService.class).attachLock(owner, holder);
    }

    @Command(type = Command.CommandType.ACTION, description = "Releases the user's lock")
    public void unlock(String owner) throws UnauthorizedLockException {
        getAgentService(AgentLockService.class).unlock(owner);
    }

    @Command(type = Command.CommandType.ACTION, description = "Sets the level of the user's lock")
    public void setLockLevel(String owner, int level) throws UnauthorizedLockException, UnauthorizedLevelException {
        getAgentService(AgentLockService.class).setLevel(owner, level);
    }

    @Command(type = Command.CommandType.QUERY, description = "The lock on the subsystem, if any")
    public AgentLock getLock() {
        return getAgentService(AgentLockService.class).getLock();
    }

    @Command(type = Command.CommandType.ACTION, description = "Switches the subsystem to engineering mode")
    public void switchToEngineeringMode() {
        updateAgentState(OperationalState.ENGINEERING_OK);
    }

    @Command(type = Command.CommandType.ACTION, description = "Switches the subsystem back to normal mode")
    public void switchToNormalMode() {
        updateAgentState(OperationalState.NORMAL);
    }

    @Command(type = Command.CommandType.QUERY, description = "The configuration parameters and their values")
    public ConfigurationInfo getConfigurationInfo() {
        return getConfigurationService().getConfigurationInfo();
    }

    @Command(type = Command.CommandType.CONFIGURATION, description = "Changes a configuration parameter now")
    public void change(String component, String parameter, String value) {
        getConfigurationService().change(component, parameter, value);
    }

    @Command(type = Command.CommandType.CONFIGURATION, description = "Submits a change, applied by commitBulkChange")
    public void submitChange(String component, String parameter, String value) {
        getConfigurationService().submitChange(component, parameter, value);
    }

    @Command(type = Command.CommandType.CONFIGURATION, description = "Submits changes to a component's parameters")
    public void submitChanges(String component, Map<String, Object> changes) {
        changes.forEach((p, v) -> getConfigurationService().submitChange(component, p, v));
    }

    @Command(type = Command.CommandType.CONFIGURATION, description = "Applies the submitted changes")
    public void commitBulkChange() {
        getConfigurationService().commitBulkChange();
    }

    @Command(type = Command.CommandType.CONFIGURATION, description = "Drops the submitted changes")
    public void dropSubmittedChanges() {
        getConfigurationService().dropSubmittedChanges();
    }

    @Command(type = Command.CommandType.CONFIGURATION, description = "Saves the changes of all categories")
    public void saveAllChanges() {
        getConfigurationService().saveAllChanges();
    }

    @Command(type = Command.CommandType.CONFIGURATION, description = "Saves categories, each as cat or cat:tag")
    public void saveChangesForCategoriesAs(String... categories) {
        getConfigurationService().saveChangesForCategoriesAs(categories);
    }

    @Command(type = Command.CommandType.CONFIGURATION, description = "Loads categories, each as cat:tag")
    public void loadCategories(String... categories) {
        getConfigurationService().loadCategories(categories);
    }

    @Command(type = Command.CommandType.QUERY, description = "The alerts raised and not cleared")
    public RaisedAlertSummary getRaisedAlertSummary() {
        return getAlertService().getRaisedAlertSummary();
    }

    @Command(type = Command.CommandType.QUERY, description = "The alerts the subsystem may raise")
    public String printRegisteredAlerts() {
        return getAlertService().printRegisteredAlerts();
    }

    @Command(type = Command.CommandType.ACTION, description = "Clears raised alerts, by id")
    public java.util.List<String> clearAlerts(String... alertIds) {
        return getAlertService().clearAlerts(alertIds);
    }

    @Command(type = Command.CommandType.ACTION, description = "Clears all the raised alerts that may be cleared")
    public java.util.List<String> clearAllAlerts() {
        return getAlertService().clearAllAlerts();
    }

    @Command(type = Command.CommandType.ACTION, description = "Acknowledges raised alerts, by id, for a user")
    public void acknowledgeAlertsForUser(String user, String message, String... alertIds) {
        getAlertService().acknowledgeAlertsForUser(user, message, alertIds);
    }

    @Command(type = Command.CommandType.ACTION, description = "Takes back the acknowledgement of raised alerts, by id")
    public void unacknowledgeAlerts(String... alertIds) {
        getAlertService().unacknowledgeAlerts(alertIds);
    }

    /** Called when the components are about to be configured, lookup fields filled. */
    public void preInit() {
    }

    /** Called once the components are initialized, before the agent starts. */
    public void afterInit() {
    }
}
