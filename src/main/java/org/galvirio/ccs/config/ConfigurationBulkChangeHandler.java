package org.galvirio.ccs.config;

import java.util.Map;

/**
 * A component that takes a set of changes to its configuration parameters at once. When
 * changes are committed, the configuration service first asks it to validate the view of all
 * its parameters, the submitted values over the current ones, then hands it the submitted
 * changes.
 */
public interface ConfigurationBulkChangeHandler {

    /** Throws when the parameters, as they would be, are not acceptable together. */
    default void validateBulkChange(Map<String, Object> parametersView) {
    }

    /** Applies the submitted changes, keyed by parameter name. */
    void setParameterBulk(Map<String, Object> changes);
}
