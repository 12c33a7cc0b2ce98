/*
 * Lays out the older loader window: ten buttons that each call one method of the given
 * LoaderGUISubsystem, and below them a status panel kept hidden until initializeGui is called. The
 * update methods each store one kind of published status in that panel under a key fixed in the
 * method, whether or not the panel is visible yet.
 */
package org.galvirio.ccs.subsystems.fcs.loader.ui;

import static org.galvirio.ccs.subsystems.fcs.ui.commons.Tools.button;

import java.awt.BorderLayout;
import java.awt.GridLayout;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.galvirio.ccs.subsystems.fcs.StatusDataPublishedByEPOSController;
import org.galvirio.ccs.subsystems.fcs.StatusDataPublishedByHardware;
import org.galvirio.ccs.subsystems.fcs.StatusDataPublishedByLoader;
import org.galvirio.ccs.subsystems.fcs.StatusDataPublishedByLoaderCarrier;
import org.galvirio.ccs.subsystems.fcs.StatusDataPublishedByLoaderClamp;
import org.galvirio.ccs.subsystems.fcs.loader.config.LoaderConfig;
import org.galvirio.ccs.subsystems.fcs.ui.commons.StatusDataPanel;
import org.galvirio.ccs.subsystems.fcs.ui.commons.TopPanel;

/**
 * The loader window of the older generation: the subsystem's state, a button per command of
 * {@link LoaderGUISubsystem}, and the loader's data once the window has the configuration.
 */
public class LoaderTopPanel extends TopPanel {

    private static final long serialVersionUID = 1L;

    private final StatusDataPanel statusPanel = new StatusDataPanel("Loader data");

    public LoaderTopPanel(LoaderGUISubsystem gui) {
        // Five columns with rows added as needed, so the ten buttons make two rows of five.
        JPanel commands = new JPanel(new GridLayout(0, 5));
        commands.add(button("loadFilterInCamera", gui::loadFilter));
        commands.add(button("unloadFilterFromCamera", gui::unloadFilter));
        commands.add(button("openHooks", gui::openHooks));
        commands.add(button("closeHooks", gui::closeHooks));
        commands.add(button("clampHooks", gui::clampHooks));
        commands.add(button("updatePosition", gui::updateCarrierPosition));
        commands.add(button("goToHandOff", gui::goToHandOff));
        commands.add(button("goToStorage", gui::goToStorage));
        commands.add(button("goToHomePosition", gui::goToHomePosition));
        commands.add(button("goToClampedPosition", gui::goToClosePosition));
        add(commands, BorderLayout.CENTER);
        // Hidden at build time; the update methods still write to it, and their data shows once
        // initializeGui makes it visible.
        statusPanel.setVisible(false);
        add(statusPanel, BorderLayout.SOUTH);
    }

    /** Shows the loader's data from now on. */
    public void initializeGui(LoaderConfig config) {
        // Queued with invokeLater so the visibility change happens on the Swing event dispatch
        // thread, whatever thread calls this method.
        SwingUtilities.invokeLater(() -> statusPanel.setVisible(true));
    }

    public void updateClamp(StatusDataPublishedByLoaderClamp s) {
        statusPanel.update("loaderClamp", s);
    }

    public void updateCarrierController(StatusDataPublishedByEPOSController s) {
        statusPanel.update("carrierController", s);
    }

    /**
     * The clamp controller's status is stored under the key "hooksController".
     */
    public void updateClampController(StatusDataPublishedByEPOSController s) {
        statusPanel.update("hooksController", s);
    }

    public void updateCarrier(StatusDataPublishedByLoaderCarrier s) {
        statusPanel.update("loaderCarrier", s);
    }

    public void updateLoaderGeneral(StatusDataPublishedByLoader s) {
        statusPanel.update("loaderGeneral", s);
    }

    /**
     * Hardware status is shown under the key "tcpProxy".
     */
    public void updateCanOpenHardwarePanel(StatusDataPublishedByHardware s) {
        statusPanel.update("tcpProxy", s);
    }
}
