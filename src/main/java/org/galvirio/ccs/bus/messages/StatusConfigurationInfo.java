/*
 * Carries an agent's ConfigurationInfo on the status bus under the fixed summary "configuration",
 * with its string form as the encoded data.
 */
package org.galvirio.ccs.bus.messages;

import org.galvirio.ccs.bus.data.ConfigurationInfo;

/** Sent when an agent's configuration is loaded or changed. */
public class StatusConfigurationInfo extends StatusMessage<ConfigurationInfo, String> {

    private static final long serialVersionUID = 1L;

    public StatusConfigurationInfo(ConfigurationInfo info) {
        super(ConfigurationInfo.class, info, "configuration");
    }

    public ConfigurationInfo getConfigurationInfo() {
        return getObject();
    }

    @Override
    protected String encodeObject(ConfigurationInfo obj) {
        // A null info encodes as the text "null" rather than failing.
        return String.valueOf(obj);
    }
}
