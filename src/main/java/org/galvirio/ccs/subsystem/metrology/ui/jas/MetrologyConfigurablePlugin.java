/*
 * Registers, when the console initializes this plugin, one optional page offered for agents that
 * carry the metrology type property. Opening that page builds a new configuration GUI on the
 * console's messaging access and returns its layout component.
 */
package org.galvirio.ccs.subsystem.metrology.ui.jas;

import javax.swing.JComponent;

import org.galvirio.ccs.bus.data.AgentInfo;
import org.galvirio.ccs.gconsole.annotations.Plugin;
import org.galvirio.ccs.gconsole.base.Console;
import org.galvirio.ccs.gconsole.base.ConsolePlugin;
import org.galvirio.ccs.gconsole.services.optpage.OptionalPage;
import org.galvirio.ccs.subsystem.metrology.data.MetrologyAgentProperties;
import org.galvirio.ccs.subsystem.metrology.ui.MetrologyConfigurableSubsystemGUI;

/**
 * PlugIn to provide optional page for Metrology.
 */
@Plugin(
        name = "Configurable Metrology Plugin",
        description = "Configurable Metrology plugin")
public class MetrologyConfigurablePlugin extends ConsolePlugin {
        
    /**
     * Created once per plugin instance, and initialize hands this same instance to the optional
     * page service.
     */
    private final OptionalPage metrologyConfigOptionalPage = new MetrologyConfigOptionalPage();
    
    @Override
    public void initialize(){
        OptionalPage.getService().add(metrologyConfigOptionalPage);
    }    
    
    static class MetrologyConfigOptionalPage implements OptionalPage {

        @Override
        public boolean isAutoOpen() {
            // The page is not opened automatically.
            return false;
        }

        @Override
        public String getPage(AgentInfo agent) {
            // Agents without the metrology type property get null. For others, the agent name in
            // the path gives each agent its own entry; for example, agent "m1" yields
            // ".../Metrology Config (m1)".
            if (agent.hasAgentProperty(MetrologyAgentProperties.METROLOGY_TYPE_AGENT_PROPERTY)) {
                return "CCS Subsystems/Metrology/Configuration/Metrology Config (" + agent.getName() + ")";
            }
            return null;
        }

        @Override
        public JComponent open(AgentInfo agent, JComponent existingComponent) {
            // existingComponent is ignored, so each call builds a fresh GUI bound to the console's
            // messaging access.
            MetrologyConfigurableSubsystemGUI gui =
                    new MetrologyConfigurableSubsystemGUI(Console.getConsole().getMessagingAccess());
            return gui.getGuiLayout();
        }
    } 
}
