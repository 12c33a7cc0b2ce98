/*
 * Shows the carousel from its sockets' status data and sets up the filters' tables from the
 * agent's configuration. The constructor places five rotate buttons and the standby label, the
 * drawing and the filter view. initGui fetches the configuration in a SwingWorker and, once it
 * arrives, builds the tables and replays the socket data buffered so far. updateFromStatusData
 * changes the drawing and the label at once. Until the tables are ready it stores the newest
 * record per socket, and after that it passes records on directly.
 */
package org.galvirio.ccs.subsystems.fcs.carousel.ui;

import static org.galvirio.ccs.subsystems.fcs.ui.commons.Tools.button;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingWorker;

import org.galvirio.ccs.bus.data.ConfigurationInfo;
import org.galvirio.ccs.bus.data.ConfigurationParameterInfo;
import org.galvirio.ccs.bus.data.KeyValueData;
import org.galvirio.ccs.bus.messages.CommandRequest;
import org.galvirio.ccs.messaging.AgentMessagingLayer;
import org.galvirio.ccs.messaging.ConcurrentMessagingUtils;
import org.galvirio.ccs.subsystems.fcs.StatusDataPublishedByCarouselSocket;
import org.galvirio.ccs.subsystems.fcs.ui.Carousel;
import org.galvirio.ccs.subsystems.fcs.ui.FiltersViewPanel;
import org.galvirio.ccs.subsystems.fcs.ui.InterfaceFcsGUI;
import org.galvirio.ccs.subsystems.fcs.ui.commons.GeneralGUI;

/**
 * The carousel's page: a button per socket that turns it to STANDBY, the socket at STANDBY, the
 * carousel drawn with the filters of its sockets, and the tables of the filters, all from the
 * status data of the sockets. The filters' tables are set up from the agent's configuration.
 */
public class CarouselGUI extends GeneralGUI implements InterfaceFcsGUI {

    /**
     * Components whose name starts with this prefix stand for filters. For "filterManager/abc" the
     * filter name is "abc".
     */
    private static final String FILTER_MANAGER = "filterManager/";

    private final Carousel carouselView = new Carousel();
    private final FiltersViewPanel filtersView = new FiltersViewPanel();
    private final JLabel socketAtStandby = new JLabel("none");
    /** The sockets' last data, until the filters' tables are set up. */
    private final Map<Integer, KeyValueData> socketData = new TreeMap<>();
    /**
     * Set only in done() after the tables are built. Before that, socket data are buffered instead
     * of passed to the filter view.
     */
    private boolean filtersViewReady;

    public CarouselGUI(String name, String destination, AgentMessagingLayer messagingAccess) {
        super(name, destination, messagingAccess);
        JPanel commands = new JPanel(new GridLayout(0, 1));
        for (int i = 1; i <= 5; i++) {
            // Copies the counter, since the lambda cannot capture the changing i. Sockets are
            // numbered 1 to 5.
            int socketID = i;
            commands.add(button("Rotate socket " + i + " to standby", () -> rotateSocketToStandby(socketID)));
        }
        commands.add(new JLabel("Socket at standby:"));
        socketAtStandby.setName("socketAtStandby");
        commands.add(socketAtStandby);
        JPanel west = new JPanel(new BorderLayout());
        west.add(commands, BorderLayout.NORTH);
        generalPanel.add(west, BorderLayout.WEST);
        generalPanel.add(carouselView, BorderLayout.CENTER);
        generalPanel.add(filtersView, BorderLayout.EAST);
    }

    /** Listens to the agent's data and sets up the filters' tables from its configuration. */
    @Override
    public void initGui() {
        super.initGui();
        new SwingWorker<ConfigurationInfo, Void>() {
            @Override
            protected ConfigurationInfo doInBackground() throws Exception {
                // Runs off the event thread so the synchronous request does not freeze the page. A
                // reply that is not a ConfigurationInfo fails the cast here and surfaces in get().
                return (ConfigurationInfo) new ConcurrentMessagingUtils(messagingAccess)
                        .sendSynchronousCommand(new CommandRequest(destination, "getConfigurationInfo"));
            }

            @Override
            protected void done() {
                try {
                    // get() rethrows any failure of the request, wrapped. The catch below then
                    // shows it in the reply label and the tables stay unset.
                    ConfigurationInfo info = get();
                    List<String> filterNames = new ArrayList<>();
                    // Collects one name per distinct filter component, in first-seen order.
                    // Several parameters of the same component give one entry, and components
                    // without the prefix are skipped.
                    for (ConfigurationParameterInfo p : info.getAllParameterInfo()) {
                        String filter = p.getComponentName().startsWith(FILTER_MANAGER) ? p.getComponentName().substring(FILTER_MANAGER.length()) : null;
                        if (filter != null && !filterNames.contains(filter)) {
                            filterNames.add(filter);
                        }
                    }
                    filtersView.initializeGui(info, filterNames);
                    // The flag is set before the replay, so records arriving afterwards go
                    // straight to the view. The replay runs in ascending socket id, as the TreeMap
                    // orders them.
                    filtersViewReady = true;
                    socketData.values().forEach(filtersView::updateFromStatusData);
                } catch (Exception x) {
                    replyLabel.setText("No configuration from " + destination + ": " + x.getMessage());
                }
            }
        }.execute();
    }

    @Override
    protected void updateFromStatusData(KeyValueData data) {
        // Only socket data matter to this page; every other record is dropped.
        if (!(data.getValue() instanceof StatusDataPublishedByCarouselSocket)) {
            return;
        }
        StatusDataPublishedByCarouselSocket s = (StatusDataPublishedByCarouselSocket) data.getValue();
        int id = s.getSocketID();
        // A filter id of 0 or less means an empty socket, drawn with an empty name.
        carouselView.getModel().setFilterName(id, s.getFilterID() > 0 ? s.getFilterName() : "");
        if (s.isAtStandby()) {
            socketAtStandby.setText("socket" + id);
            // Sockets sit 72 degrees apart. Socket 1 gives 0 degrees, and socket 3 gives -(2) × 72
            // = -144 degrees.
            carouselView.getModel().setRotationInDegrees(-(id - 1) * 360.0 / 5);
        }
        if (filtersViewReady) {
            filtersView.updateFromStatusData(data);
        } else {
            // Only the newest record per socket is kept; a later one replaces the earlier.
            socketData.put(id, data);
        }
    }
}
