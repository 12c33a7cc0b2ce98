package org.galvirio.ccs.subsystem.refrig.ui.jas;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;

import org.galvirio.ccs.gconsole.base.OptionalPage;
import org.galvirio.ccs.messaging.StatusMessageListener;
import org.galvirio.ccs.subsystem.common.ui.jas.CommandSender;
import org.galvirio.ccs.subsystem.common.ui.jas.ControlPanel;
import org.galvirio.ccs.subsystem.common.ui.jas.MonOptionalPage;

/**
 * The page of an agent with the given property: a {@link Control}'s panel above the agent's
 * channels. The control gets the data the agent publishes, is initialised when the agent comes
 * and disabled when it goes, and sends its commands to the agent.
 */
public class RefrigOptionalPage extends MonOptionalPage implements OptionalPage {

    private final Class<? extends Control> controlClass;

    public RefrigOptionalPage(String agentProperty, Class<? extends Control> controlClass) {
        super(agentProperty, null, null, true);
        this.controlClass = controlClass;
    }

    @Override
    protected ControlPanel newControlPanel() {
        Control control;
        try {
            control = controlClass.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException x) {
            throw new IllegalStateException("Cannot make control " + controlClass.getName(), x);
        }
        return new ControlPanel() {
            @Override
            public JPanel getControlPanel(String name) {
                return control.getControlPanel(new CommandSender(name));
            }

            @Override
            public void initControlPanel() {
                control.initControlPanel();
            }

            @Override
            public void updateControlPanel(Object status) {
                control.updateControlPanel(status);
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

    /**
     * The panel lays its lines out once it has the agent's state: it gets half the page when the
     * page is first shown, and scrolls.
     */
    @Override
    protected JComponent controlPage(JComponent controlPanel, JComponent view) {
        JSplitPane page = new JSplitPane(JSplitPane.VERTICAL_SPLIT, new JScrollPane(controlPanel), view);
        page.addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent e) {
                page.setDividerLocation(0.5);
                page.removeComponentListener(this);
            }
        });
        return page;
    }
}
