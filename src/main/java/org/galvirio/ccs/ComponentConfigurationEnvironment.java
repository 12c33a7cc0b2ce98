/*
 * Binds one component path to the ConfigurationService, so a component submits, commits or changes
 * its own parameters by name only.
 */
package org.galvirio.ccs;

import java.util.Map;

/** The configuration of one component, as that component sees it. */
public class ComponentConfigurationEnvironment {

    private final ConfigurationService service;
    private final String component;

    ComponentConfigurationEnvironment(ConfigurationService service, String component) {
        this.service = service;
        this.component = component;
    }

    public void submitChange(String parameter, Object value) {
        service.submitChange(component, parameter, value);
    }

    public void submitChanges(Map<String, Object> changes) {
        // Entries are submitted in map order; one that fails conversion or is final stops the
        // rest, and earlier ones stay submitted.
        changes.forEach(this::submitChange);
    }

    public void commitSubmittedChangesForComponent() {
        service.commit(component);
    }

    public void change(String parameter, Object value) {
        service.change(component, parameter, value);
    }
}
