/*
 * Registers, on console initialization, an optional control page for agents that carry the
 * metrology type property. Opening the page creates a new metrology GUI on the console's messaging
 * access, initializes it and returns its panel.
 */
package org.galvirio.ccs.subsystem.metrology.ui.jas;

import javax.swing.JComponent;

import org.galvirio.ccs.bus.data.AgentInfo;
import org.galvirio.ccs.gconsole.annotations.Plugin;
import org.galvirio.ccs.gconsole.base.Console;
import org.galvirio.ccs.gconsole.base.ConsolePlugin;
import org.galvirio.ccs.gconsole.services.optpage.OptionalPage;
import org.galvirio.ccs.subsystem.metrology.data.MetrologyAgentProperties;
import org.galvirio.ccs.subsystem.metrology.ui.MetrologyGUI;

/**
 * PlugIn to provide optional page for Metrology.
 * <p>
 * This is for internal control, as opposed to configuration, use.
 */
@Plugin(
        name = "Metrology Plugin",
        description = "Metrology plugin")
public class MetrologyJasPlugin extends ConsolePlugin {
    
    /**
     * One page object per plugin, registered with the optional page service in initialize.
     */
    private final OptionalPage metrologyOptionalPage = new MetrologyOptionalPage();
    
    @Override
    public void initialize(){
        OptionalPage.getService().add(metrologyOptionalPage);
    }    
    
    static class MetrologyOptionalPage implements OptionalPage {

        @Override
        public boolean isAutoOpen() {
            // The page is not opened automatically.
            return false;
        }

        @Override
        public String getPage(AgentInfo agent) {
            // Only agents with the metrology type property get a path. The path sits under
            // Controls rather than Configuration, with the agent name keeping entries distinct.
            if (agent.hasAgentProperty(MetrologyAgentProperties.METROLOGY_TYPE_AGENT_PROPERTY)) {
                return "CCS Subsystems/Metrology/Controls/Metrology GUI (" + agent.getName() + ")";
            }
            return null;
        }

        @Override
        public JComponent open(AgentInfo agent, JComponent existingComponent) {
            // existingComponent is not reused, so each open builds a new GUI.
            MetrologyGUI gui =
                    new MetrologyGUI(Console.getConsole().getMessagingAccess());
            // initGui is called before the panel is returned, a step the configuration page's open
            // does not take.
            gui.initGui();
            return gui.getPanel();
        }
    } 
}
