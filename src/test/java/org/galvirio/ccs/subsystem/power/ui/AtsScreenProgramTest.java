/*
 * Runs two checks against an agent booted from the AtsPower description: one calls its ats
 * component directly, the other goes through the ATS control screen built as a program of its own.
 * The screen test sets the messaging factory to JMS through a system property. It builds the
 * screen while the bootstrap transport property names a separate mock transport, then puts the
 * property back before the agent boots, so the agent keeps the original transport. It then clicks
 * Power On, confirms the dialog and waits for the agent's first power flag. Every property change
 * is undone in finally.
 */
package org.galvirio.ccs.subsystem.power.ui;

import static org.galvirio.ccs.subsystem.common.ui.GuiTestSupport.find;
import static org.galvirio.ccs.subsystem.common.ui.GuiTestSupport.onEdt;
import static org.galvirio.ccs.subsystem.common.ui.GuiTestSupport.shown;
import static org.galvirio.ccs.subsystem.common.ui.GuiTestSupport.waitFor;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.Properties;

import javax.swing.JButton;
import javax.swing.SwingUtilities;

import org.galvirio.ccs.BootUtils;
import org.galvirio.ccs.Subsystem;
import org.galvirio.ccs.bootstrap.BootstrapResourceUtils;
import org.galvirio.ccs.bus.MessagingFactory;
import org.galvirio.ccs.bus.jms.JMSMessagingFactory;
import org.galvirio.ccs.messaging.CcsTestCaseTemplate;
import org.galvirio.ccs.subsystem.power.ATSPower;
import org.junit.jupiter.api.Test;

/**
 * The ATS screen as a program of its own, without a console, beside the agent's program: here a
 * bus of its own, apart from the agent's, and the old bus over JMS between them.
 */
public class AtsScreenProgramTest extends CcsTestCaseTemplate {

    @Test
    public void hvBiasStaysOffWhileThePowerIsOff() throws Exception {
        // The third argument names the agent. The screen test boots a differently named agent, and
        // that screen is built for the name screen-ats.
        Subsystem agent = BootUtils.getSubsystemFromFile("AtsPower", null, "ats-hv-bias");
        agent.startAgent();
        try {
            ATSPower ats = (ATSPower) agent.getComponentLookup().getComponentByPath("ats");
            ats.setHvBias(50);
            ats.powerOn();
            // Element 7 of the power-on flags must stay false after powerOn, even with an HV bias
            // of 50 set.
            assertFalse(ats.getFullState().getPowerOn()[7]);
        } finally {
            agent.shutdownAgent();
        }
    }

    @Test
    public void screenShowsTheAgentAndPowersItOn() throws Exception {
        Properties boot = BootstrapResourceUtils.getBootstrapSystemProperties();
        // The transport value is saved so it can be put back once the screen is built and again in
        // finally.
        String transport = boot.getProperty("org.galvirio.ccs.transport");
        System.setProperty(MessagingFactory.FACTORY_PROPERTY, JMSMessagingFactory.class.getName());
        Subsystem agent = null;
        try {
            boot.setProperty("org.galvirio.ccs.transport", "mock:single:ats-screen");
            ATSPowerControlGui gui = new ATSPowerControlGui("screen-ats");
            // The value is restored before the agent boots, so only the screen was built on the
            // mock transport.
            boot.setProperty("org.galvirio.ccs.transport", transport);
            agent = BootUtils.getSubsystemFromFile("AtsPower", null, "screen-ats");
            agent.startAgent();
            gui.initGui();
            JButton on = find(gui.getGuiLayout(), JButton.class, b -> b.getText().equals("Power On"));
            waitFor(() -> onEdt(on::isEnabled));
            // invokeLater is used because the click opens a confirmation dialog, which this thread
            // must then find and answer.
            SwingUtilities.invokeLater(on::doClick);
            waitFor(() -> shown(JButton.class, b -> b.getText().equals("OK")) != null);
            SwingUtilities.invokeAndWait(shown(JButton.class, b -> b.getText().equals("OK"))::doClick);
            ATSPower ats = (ATSPower) agent.getComponentLookup().getComponentByPath("ats");
            // Element 0 of the agent's power-on flags turns true once the screen's command has
            // reached the agent over the JMS bus.
            waitFor(() -> onEdt(() -> ats.getFullState().getPowerOn()[0]));
        } finally {
            boot.setProperty("org.galvirio.ccs.transport", transport);
            System.clearProperty(MessagingFactory.FACTORY_PROPERTY);
            if (agent != null) {
                agent.shutdownAgent();
            }
        }
    }
}
