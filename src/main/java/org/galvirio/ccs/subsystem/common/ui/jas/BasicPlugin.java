package org.galvirio.ccs.subsystem.common.ui.jas;

import org.galvirio.ccs.gconsole.base.ConsolePlugin;
import org.galvirio.ccs.gconsole.services.optpage.OptionalPage;

/**
 * A plugin that gives each agent with a property its page: the monitor view of its channels,
 * with a control panel when a control class is given. The page opens when the agent appears.
 */
public class BasicPlugin extends ConsolePlugin {

    private final String agentProperty;
    private final Class<? extends ControlPanel> controlClass;

    public BasicPlugin(String agentProperty, Class<? extends ControlPanel> controlClass) {
        this.agentProperty = agentProperty;
        this.controlClass = controlClass;
    }

    @Override
    public void initialize() {
        OptionalPage.getService().add(new MonOptionalPage(agentProperty, controlClass, null, true));
    }
}
