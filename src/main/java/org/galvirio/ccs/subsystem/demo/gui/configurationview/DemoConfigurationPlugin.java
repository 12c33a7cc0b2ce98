package org.galvirio.ccs.subsystem.demo.gui.configurationview;

import java.util.concurrent.CompletableFuture;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

import org.galvirio.ccs.bus.data.AgentInfo;
import org.galvirio.ccs.gconsole.annotations.Plugin;
import org.galvirio.ccs.gconsole.base.Console;
import org.galvirio.ccs.gconsole.base.ConsolePlugin;
import org.galvirio.ccs.gconsole.services.optpage.OptionalPage;
import org.galvirio.ccs.messaging.AgentMessagingLayer;
import org.galvirio.ccs.messaging.ConcurrentMessagingUtils;
import org.galvirio.ccs.subsystem.demo.gui.DemoConfigurableSubsystemParameterGenericGUI;

/**
 * Opens the demo configuration screens for each worker agent: the configuration view, and the
 * parameter editor, fed with the agent's configuration and its later changes; and the older
 * monitor screen of the demo-monitoring agent.
 */
@Plugin(name = "Demo Configuration Plugin", description = "Configuration screens of the demo subsystems")
public class DemoConfigurationPlugin extends ConsolePlugin {

    @Override
    public void initialize() {
        OptionalPage.getService().add(new org.galvirio.ccs.subsystem.demo.gui.DemoMonitoringPage());
        OptionalPage.getService().add(new Page("Configuration") {
            @Override
            public JComponent open(AgentInfo agent, JComponent existingComponent) {
                SubsystemConfigurationViewPanel panel = new SubsystemConfigurationViewPanel(Console.getConsole().getMessagingAccess(), agent.getName());
                CompletableFuture.runAsync(panel::initGui).thenRun(() -> relayout(panel));
                return panel;
            }
        });
        OptionalPage.getService().add(new Page("Parameters") {
            @Override
            public JComponent open(AgentInfo agent, JComponent existingComponent) {
                AgentMessagingLayer aml = Console.getConsole().getMessagingAccess();
                DemoConfigurableSubsystemParameterGenericGUI gui = new DemoConfigurableSubsystemParameterGenericGUI(new ConcurrentMessagingUtils(aml), agent.getName());
                CompletableFuture.runAsync(() -> {
                    try {
                        gui.followConfiguration(aml);
                        relayout(gui);
                    } catch (Exception x) {
                        Console.getConsole().setStatus("No configuration from " + agent.getName() + ": " + x);
                    }
                });
                return gui;
            }
        });
    }

    /** Lays the page out again once the screen has added what it got from the agent. */
    private static void relayout(JComponent page) {
        SwingUtilities.invokeLater(() -> {
            page.revalidate();
            page.repaint();
        });
    }

    /** A page under the worker agent's name, opened by the user from the "Pages" menu. */
    private abstract static class Page implements OptionalPage {

        private final String name;

        Page(String name) {
            this.name = name;
        }

        @Override
        public boolean isAutoOpen() {
            return false;
        }

        @Override
        public String getPage(AgentInfo agent) {
            return agent.getType() == AgentInfo.AgentType.WORKER ? "CCS Subsystems/" + agent.getName() + "/" + name : null;
        }
    }
}
