/*
 * Builds a Swing panel with an exposure field, a file field, an Expose button and a result label,
 * and has the button send a synchronous command to the agent named archon without blocking the
 * event thread. The constructor only lays out the widgets, and initGui attaches the button's
 * listener. getGuiLayout hands the finished panel to whatever hosts it.
 */
package org.galvirio.ccs.subsystem.archon.ui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridLayout;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingWorker;

import org.galvirio.ccs.bus.messages.CommandRequest;
import org.galvirio.ccs.messaging.AgentMessagingLayer;
import org.galvirio.ccs.messaging.ConcurrentMessagingUtils;

/**
 * The Archon page: the exposure time (ms) and the file to write, and "Expose", which sends
 * {@code archon expose <ms> <file>} and shows the answer (the file written and its flux).
 */
public class ArchonGUI {

    private static final String ARCHON = "archon";

    private final AgentMessagingLayer messaging;
    private final JPanel panel = new JPanel(new BorderLayout());
    /**
     * The defaults are sent as they stand if the user changes nothing, giving the command "expose
     * 100 archon-image.fits".
     */
    private final JTextField exposure = new JTextField("100", 6);
    private final JTextField file = new JTextField("archon-image.fits", 24);
    private final JButton expose = new JButton("Expose");
    private final JLabel result = new JLabel(" ");

    public ArchonGUI(AgentMessagingLayer messaging) {
        this.messaging = messaging;
        JPanel fields = new JPanel(new FlowLayout(FlowLayout.LEFT));
        fields.add(new JLabel("Exposure (ms):"));
        fields.add(exposure);
        fields.add(new JLabel("File:"));
        fields.add(file);
        fields.add(expose);
        JPanel rows = new JPanel(new GridLayout(0, 1));
        rows.add(fields);
        JPanel answer = new JPanel(new FlowLayout(FlowLayout.LEFT));
        answer.add(result);
        rows.add(answer);
        panel.add(rows, BorderLayout.NORTH);
    }

    public Component getGuiLayout() {
        return panel;
    }

    /** Makes "Expose" send the exposure; the button is off while one runs. */
    public void initGui() {
        expose.addActionListener(e -> {
            expose.setEnabled(false);
            result.setText("Exposing...");
            // Both fields are trimmed but not checked, so whatever text they hold is sent as
            // typed.
            String command = "expose " + exposure.getText().trim() + " " + file.getText().trim();
            new SwingWorker<Object, Void>() {
                @Override
                protected Object doInBackground() throws Exception {
                    // This runs on a worker thread, so the wait for the reply does not freeze the
                    // window, and the reply becomes what get() returns in done().
                    return new ConcurrentMessagingUtils(messaging).sendSynchronousCommand(new CommandRequest(ARCHON, command));
                }

                @Override
                protected void done() {
                    try {
                        // done() runs on the event thread, so the label can be changed here. The
                        // reply is shown through String.valueOf, so a null reply reads as "null".
                        result.setText(String.valueOf(get()));
                    } catch (Exception x) {
                        // get() wraps a failure of doInBackground in an ExecutionException, so the
                        // message of its cause is shown when there is one.
                        result.setText("Failed: " + (x.getCause() == null ? x : x.getCause()).getMessage());
                    }
                    // The button is enabled again after a success and after a failure alike.
                    expose.setEnabled(true);
                }
            }.execute();
        });
    }
}
