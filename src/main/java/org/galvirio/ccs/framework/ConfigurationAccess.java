package org.galvirio.ccs.framework;

import java.io.IOException;

import org.galvirio.ccs.bus.MessagingFactory;

/**
 * A subsystem's access to its configuration while it runs: the configuration it runs, the
 * checks and records of the changes made in engineering mode (a configuration context), and
 * the registration of the changed configuration under a name.
 */
public interface ConfigurationAccess {

    String getConfigurationName();

    String getTagName();

    /** Opens a configuration context: changes are made from a copy of the configuration run. */
    void startNewConfigurationContext();

    /** The value read from its text, checked against the parameter's description. */
    Object checkForParameterChange(String componentName, String parameterName, String value);

    /** Records a change made in the context. */
    void notifyParameterChange(String componentName, String parameterName, String value);

    /** Registers the changed configuration under a name and tag, and closes the context. */
    void registerConfiguration(String key, String tagName) throws IOException;

    /** Drops the changes of the context, and closes it. */
    void dropModifications();

    void setMessagingFactory(MessagingFactory fac);
}
