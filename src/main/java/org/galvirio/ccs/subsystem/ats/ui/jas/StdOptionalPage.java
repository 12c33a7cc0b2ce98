/*
 * Adapts a Control implementation to the framework's ControlPanel, so that a page can be built
 * from an agent property and a Control class alone. Each call of newControlPanel makes a fresh
 * Control by reflection and returns a ControlPanel that forwards every call to it. controlPage
 * then stacks the control's panel over the agent's view.
 */
package org.galvirio.ccs.subsystem.ats.ui.jas;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JSplitPane;

import org.galvirio.ccs.messaging.StatusMessageListener;
import org.galvirio.ccs.subsystem.common.ui.jas.CommandSender;
import org.galvirio.ccs.subsystem.common.ui.jas.ControlPanel;
import org.galvirio.ccs.subsystem.common.ui.jas.MonOptionalPage;

/**
 * The page of an agent with the given property: a {@link Control}'s panel above the agent's
 * channels. The control sends its commands to the agent, gets the data the agent publishes, and
 * is disabled when the agent leaves.
 */
public class StdOptionalPage extends MonOptionalPage {

    private final Class<? extends Control> controlClass;

    public StdOptionalPage(String agentProperty, Class<? extends Control> controlClass) {
        super(agentProperty, null, null, true);
        this.controlClass = controlClass;
    }

    @Override
    protected ControlPanel newControlPanel() {
        Control control;
        try {
            // The class needs a no-argument constructor that can be called from here. Any
            // reflective failure becomes an IllegalStateException that keeps the cause.
            control = controlClass.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException x) {
            throw new IllegalStateException("Cannot make control " + controlClass.getName(), x);
        }
        return new ControlPanel() {
            @Override
            public JPanel getControlPanel(String name) {
                // The CommandSender is built from the agent name given here, so the control sends
                // its commands to that agent. The name reaches setSubsystems only after the panel
                // has been built.
                JPanel panel = control.getControlPanel(new CommandSender(name));
                control.setSubsystems(name);
                return panel;
            }

            @Override
            public void initControlPanel() {
            }

            @Override
            public void updateControlPanel(Object result) {
                // The result is passed on uncast, so the Control has to check or cast it itself.
                control.updateControlPanel(result);
            }

            @Override
            public void disableControlPanel() {
                control.disableSystem();
            }

            @Override
            public StatusMessageListener getListener() {
                return control.getListener();
            }
        };
    }

    @Override
    protected JComponent controlPage(JComponent controlPanel, JComponent view) {
        // The control panel goes on top and the view below it.
        return new JSplitPane(JSplitPane.VERTICAL_SPLIT, controlPanel, view);
    }
}
