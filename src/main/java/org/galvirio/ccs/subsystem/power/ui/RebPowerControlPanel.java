/*
 * Builds a Swing page for a power agent that shows, for each raft and REB, colored state
 * indicators for main power, HV bias and DPhi, the configured HV bias and DPhi values, and the HV
 * voltage and current readings. Clicking a state indicator asks for confirmation and then sends an
 * on/off command to the agent. OptPage decides which agents get the page, caches one panel per
 * page path and forwards opened/closed calls. On opened, a View is installed whose Filter picks
 * the agent's channels, and each channel reset copies them into localData and rebuilds the tables.
 * Every widget is made its channel's target, so channel updates reach it directly.
 */
package org.galvirio.ccs.subsystem.power.ui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.BevelBorder;

import org.galvirio.ccs.bus.data.AgentCategory;
import org.galvirio.ccs.bus.data.AgentInfo;
import org.galvirio.ccs.gconsole.base.Const;
import org.galvirio.ccs.gconsole.base.filter.AbstractChannelsFilter;
import org.galvirio.ccs.gconsole.plugins.monitor.AbstractMonitorView;
import org.galvirio.ccs.gconsole.plugins.monitor.DisplayChannel;
import org.galvirio.ccs.gconsole.plugins.monitor.FormattedValue;
import org.galvirio.ccs.gconsole.plugins.monitor.MonitorField;
import org.galvirio.ccs.gconsole.plugins.monitor.MonitorFormat;
import org.galvirio.ccs.gconsole.plugins.monitor.Updatable;
import org.galvirio.ccs.gconsole.services.aggregator.AgentChannel;
import org.galvirio.ccs.gconsole.services.command.CommandService;
import org.galvirio.ccs.gconsole.services.optpage.OptionalPage;
import org.galvirio.ccs.subsystem.common.focalplane.data.HasFocalPlaneData;
import org.galvirio.ccs.subsystem.common.ui.focalplane.Segment;

public final class RebPowerControlPanel extends JPanel {

    /**
     * These colors are also read back by PowerButton.onMouseClick to choose an action, so the ON,
     * OFF and TRIPPED colors must stay distinct from each other and from COLOR_UNKNOWN.
     */
    public static final Color COLOR_UNKNOWN = Color.WHITE;
    public static final Color COLOR_ON = Color.GREEN;
    public static final Color COLOR_OFF = Color.RED;
    public static final Color COLOR_TRIPPED = Color.MAGENTA;
    public static final Color COLOR_OFFLINE = MonitorField.COLOR_OFF;

    /**
     * Display paths have the form raft/reb/suffix, and these suffixes are shared by Filter, which
     * maps them to agent channels, and by the REB panels, which look them up in localData.
     */
    public static final String PATH_MAIN_STATE = "RebPowerState";
    public static final String PATH_HV_STATE = "RebHvBiasState";
    public static final String PATH_DPHI_STATE = "RebDPhiState";
    public static final String PATH_HV_VALUE = "hvBias";
    public static final String PATH_DPHI_VALUE = "dphi";
    public static final String PATH_HV_V = "hvbias/VbefSwch";
    public static final String PATH_HV_I = "hvbias/IbefSwch";

    /**
     * The agent's name builds the Filter prefixes and is the only agent the filter asks for.
     */
    private final AgentInfo agent;

    /**
     * Non-null only between opened() and closed().
     */
    private View view;
    /**
     * Snapshot of display path to channel taken at each reset, and read by rebuild and the REB
     * panels while they build widgets; null until the first reset.
     */
    private Map<String, DisplayChannel> localData;

    /**
     * TreeSet keeps raft names sorted, so table rows come out in alphabetical order.
     */
    private TreeSet<String> scienceRafts;
    private TreeSet<String> cornerRafts;

    /**
     * Only sets up layout; content appears once opened() installs a view and channels arrive.
     */
    public RebPowerControlPanel(AgentInfo agent) {
        this.agent = agent;
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        setBorder(BorderFactory.createEmptyBorder(5, 10, 5, 10));
    }

    /**
     * A fresh View is made on each open; installing it makes the monitor framework deliver
     * channels, which leads to resetChannels and a rebuild.
     */
    private void opened() {
        view = new View();
        view.install();
    }

    /**
     * The null check makes a second close, or a close without an open, do nothing.
     */
    private void closed() {
        if (view != null) {
            view.uninstall();
            view = null;
        }
    }

    /**
     * Discards every child and rebuilds both tables from localData, so it must run after localData
     * is set.
     */
    private void rebuild() {

        removeAll();

        scienceRafts = new TreeSet<>();
        cornerRafts = new TreeSet<>();

        for (String path : localData.keySet()) {
            // Keeps the raft segment name plus the two characters after it, which are the raft's
            // two-digit position.
            String raft = path.substring(0, Segment.RAFT.toString().length() + 2);

            // The four corner positions 00, 04, 40 and 44 go to the corner table; every other raft
            // counts as a science raft.
            if (raft.contains("00") || raft.contains("04") || raft.contains("40") || raft.contains("44")) {
                cornerRafts.add(raft);
            } else {
                scienceRafts.add(raft);
            }

            // Once 4 corner and 21 science rafts are found, the scan stops early, because further
            // paths would only repeat rafts already in the sets.
            if (cornerRafts.size() == 4 && scienceRafts.size() == 21) {
                break;
            }

        }

        // Each section, with its bold title two points larger than the default font, is added only
        // when it has at least one raft.
        if (!scienceRafts.isEmpty()) {
            JLabel title = new JLabel("Science RAFTs");
            Font f = title.getFont();
            f = new Font(f.getName(), Font.BOLD, f.getSize() + 2);
            title.setFont(f);
            add(title);
            add(Box.createRigidArea(Const.VDIM));
            add(new ScienceTable());
            add(Box.createRigidArea(Const.VDIM));
        }

        if (!cornerRafts.isEmpty()) {
            add(Box.createRigidArea(Const.VDIM));
            JLabel title = new JLabel("Corner RAFTs");
            Font f = title.getFont();
            f = new Font(f.getName(), Font.BOLD, f.getSize() + 2);
            title.setFont(f);
            add(title);
            add(Box.createRigidArea(Const.VDIM));
            add(new CornerTable());
            add(Box.createRigidArea(Const.VDIM));
        }

        // Glue takes up the leftover height, so the tables stay at the top.
        add(Box.createVerticalGlue());
    }

    /**
     * Page provider that the console queries for each agent; panels maps a page path to its panel
     * between open and close.
     */
    public static class OptPage implements OptionalPage {

        private final HashMap<String, RebPowerControlPanel> panels = new HashMap<>(2, 0.75f);

        @Override
        public boolean isAutoOpen() {
            // The page is not opened automatically; it only appears when the user asks for it.
            return false;
        }

        @Override
        public String getPage(AgentInfo agent) {
            // Only agents whose category is POWER and that have a non-empty focal-plane data
            // property get a page; null means no page for this agent.
            if (agent.getAgentProperty("agentCategory", "").equals(AgentCategory.POWER.name())
                    && !agent.getAgentProperty(HasFocalPlaneData.AGENT_PROPERTY, "").isEmpty()) {

                return "CCS Subsystems/" + agent.getName() + "/Reb Power Control";
            }
            return null;
        }

        @Override
        public JComponent open(AgentInfo agent, JComponent existingComponent) {
            String path = getPage(agent);
            if (path == null) {
                return null;
            }
            RebPowerControlPanel panel = panels.get(path);
            if (panel == null) {
                panel = new RebPowerControlPanel(agent);
                panels.put(path, panel);
            }
            return new JScrollPane(panel);
        }

        @Override
        public void opened(String path) {
            RebPowerControlPanel panel = panels.get(path);
            if (panel != null) {
                panel.opened();
            }
        }

        @Override
        public void closed(String path) {
            RebPowerControlPanel panel = panels.remove(path);
            if (panel != null) {
                panel.closed();
            }
        }

    }

    /**
     * Links the panel to the monitor framework: it receives the filtered channels, while the outer
     * panel does all the drawing, so getPanel and getDescriptor return null.
     */
    private final class View extends AbstractMonitorView {

        View() {
            setFilter(new Filter());
        }

        @Override
        protected void resetChannels() {
            if (localData != null) {
                localData.values().forEach(ch -> {
                    ch.setTarget(null);
                });
            }
            localData = new HashMap<>(data);
            rebuild();
        }

        @Override
        public JComponent getPanel() {
            return null;
        }

        @Override
        public AbstractMonitorView.Descriptor getDescriptor() {
            return null;
        }

    }

    /**
     * Maps between agent channel paths (agent/states/..., agent/configuration/..., agent/...) and
     * the raft/reb/suffix display paths the tables look up.
     */
    private class Filter extends AbstractChannelsFilter {

        private final String prefixState;
        private final String prefixConf;
        private final String prefixTrend;
        private final int prefixLengthState;
        private final int prefixLengthConf;
        private final int prefixLengthTrend;

        {
            this.prefixState = agent.getName() + "/states/";
            this.prefixConf = agent.getName() + "/configuration/";
            this.prefixTrend = agent.getName() + "/";
            this.prefixLengthState = prefixState.length();
            this.prefixLengthConf = prefixConf.length();
            this.prefixLengthTrend = prefixTrend.length();
        }

        @Override
        public List<String> getAgents() {
            return Collections.singletonList(agent.getName());
        }

        @Override
        public List<String> getOriginChannels() {
            ArrayList<String> templates = new ArrayList<>(2);
            templates.add(prefixState);
            templates.add(prefixConf);
            templates.add(".+/" + PATH_HV_V);
            templates.add(".+/" + PATH_HV_I);
            return templates;
        }

        @Override
        public String getOriginPath(String displayPath) {
            String prefix;
            if (displayPath.endsWith("State")) {
                prefix = prefixState;
            } else if (displayPath.endsWith(PATH_HV_VALUE) || displayPath.endsWith(PATH_DPHI_VALUE)) {
                prefix = prefixConf;
            } else if (displayPath.contains("/")) {
                prefix = prefixTrend;
            } else {
                prefix = prefixConf;
            }
            return prefix + displayPath;
        }

        @Override
        public String getDisplayPath(String originPath) {
            // HV readings sit directly under the agent name, so only the agent prefix is removed.
            if (originPath.endsWith(PATH_HV_V) || originPath.endsWith(PATH_HV_I)) {
                return originPath.substring(prefixLengthTrend);
            }

            if (originPath.endsWith(PATH_MAIN_STATE)
                    || originPath.endsWith(PATH_HV_STATE)
                    || originPath.endsWith(PATH_DPHI_STATE)) {
                return originPath.substring(prefixLengthState);
            }

            if (originPath.endsWith(PATH_HV_VALUE)
                    || originPath.endsWith(PATH_DPHI_VALUE)) {
                return originPath.substring(prefixLengthConf);
            }

            return null;
        }

    }

    /**
     * Grid with a header row of REB 0 to REB 2 in columns 1 to 3 and one row per science raft: the
     * raft name in column 0 and a RebPanel for raft/REB<i>/ in each REB column.
     */
    private class ScienceTable extends JPanel {

        ScienceTable() {
            this.setBorder(BorderFactory.createEtchedBorder());

            GridBagLayout gridbag = new GridBagLayout();
            this.setLayout(gridbag);
            GridBagConstraints c = new GridBagConstraints();

            c.insets = new Insets(5, 10, 5, 10);
            c.anchor = GridBagConstraints.CENTER;

            c.gridx = 1;
            c.gridy = 0;
            JLabel label = new JLabel("REB 0");
            gridbag.setConstraints(label, c);
            this.add(label);

            c.gridx = 2;
            label = new JLabel("REB 1");
            gridbag.setConstraints(label, c);
            this.add(label);

            c.gridx = 3;
            label = new JLabel("REB 2");
            gridbag.setConstraints(label, c);
            this.add(label);

            // Separate constraints for the raft-name column; gridy starts at the header row and is
            // increased before each raft, so the first raft lands in row 1.
            GridBagConstraints cRaft = new GridBagConstraints();
            cRaft.insets = new Insets(5, 10, 5, 10);
            cRaft.anchor = GridBagConstraints.CENTER;
            cRaft.gridx = 0;
            cRaft.gridy = 0;

            // New constraints without insets, filling both directions with full weight, so the REB
            // panels stretch to fill their cells.
            c = new GridBagConstraints();
            c.anchor = GridBagConstraints.CENTER;
            c.fill = GridBagConstraints.BOTH;
            c.weightx = 1.0;
            c.weighty = 1.0;

            for (String raft : scienceRafts) {
                cRaft.gridy++;
                label = new JLabel(raft);
                gridbag.setConstraints(label, cRaft);
                this.add(label);

                c.gridy = cRaft.gridy;
                for (int iReb = 0; iReb < 3; iReb++) {
                    c.gridx = iReb + 1;
                    String reb = Segment.REB.toString() + iReb;
                    String prefix = raft + "/" + reb + "/";
                    RebPanel p = new RebPanel(prefix);
                    gridbag.setConstraints(p, c);
                    this.add(p);
                }
            }
        }

        /**
         * Returning the preferred size stops the parent's vertical BoxLayout from stretching the
         * table to the full panel size.
         */
        @Override
        public Dimension getMaximumSize() {
            return getPreferredSize();
        }

    }

    /**
     * Same layout as ScienceTable, but with two columns per corner raft: the wavefront REB (suffix
     * W) and the guider REB (suffix G).
     */
    private class CornerTable extends JPanel {

        CornerTable() {

            this.setBorder(BorderFactory.createEtchedBorder());

            GridBagLayout gridbag = new GridBagLayout();
            this.setLayout(gridbag);
            GridBagConstraints c = new GridBagConstraints();

            c.insets = new Insets(5, 10, 5, 10);
            c.anchor = GridBagConstraints.CENTER;

            c.gridx = 1;
            c.gridy = 0;
            JLabel label = new JLabel("Wavefront REB");
            gridbag.setConstraints(label, c);
            this.add(label);

            c.gridx = 2;
            label = new JLabel("Guider REB");
            gridbag.setConstraints(label, c);
            this.add(label);

            GridBagConstraints cRaft = new GridBagConstraints();
            cRaft.insets = new Insets(5, 10, 5, 10);
            cRaft.anchor = GridBagConstraints.CENTER;
            cRaft.gridx = 0;
            cRaft.gridy = 0;

            c = new GridBagConstraints();
            c.anchor = GridBagConstraints.CENTER;
            c.fill = GridBagConstraints.BOTH;
            c.weightx = 1.0;
            c.weighty = 1.0;

            for (String raft : cornerRafts) {
                cRaft.gridy++;
                label = new JLabel(raft);
                gridbag.setConstraints(label, cRaft);
                this.add(label);

                c.gridy = cRaft.gridy;
                c.gridx = 1;
                String prefix = raft + "/" + Segment.REB.toString() + "W/";
                CornerPanel p = new CornerPanel(prefix);
                gridbag.setConstraints(p, c);
                this.add(p);

                c.gridx = 2;
                prefix = raft + "/" + Segment.REB.toString() + "G/";
                p = new CornerPanel(prefix);
                gridbag.setConstraints(p, c);
                this.add(p);
            }
        }

        @Override
        public Dimension getMaximumSize() {
            // Keeps the parent BoxLayout from stretching the table past its preferred size.
            return getPreferredSize();
        }

    }

    /**
     * Horizontal row of up to five widgets for one REB: main and HV bias state, the HV bias
     * setting, and the HV voltage and current readings. A widget whose channel is not in localData
     * is left out, and a rigid area plus glue between widgets spreads them evenly.
     */
    private class RebPanel extends Box {

        RebPanel(String prefix) {
            super(BoxLayout.X_AXIS);
            setBorder(BorderFactory.createCompoundBorder(
                    BorderFactory.createLineBorder(Color.LIGHT_GRAY),
                    BorderFactory.createEmptyBorder(5, 10, 5, 10)));

            add(Box.createRigidArea(Const.HDIM));
            add(Box.createHorizontalGlue());
            String path = prefix + PATH_MAIN_STATE;
            DisplayChannel channel = localData.get(path);
            if (channel != null) {
                PowerButton b = new PowerButton(channel);
                // Making the widget the channel's target is how later value changes reach its
                // update method; resetChannels clears this link.
                channel.setTarget(b);
                add(b);
            }

            add(Box.createRigidArea(Const.HDIM));
            add(Box.createHorizontalGlue());
            path = prefix + PATH_HV_STATE;
            channel = localData.get(path);
            if (channel != null) {
                PowerButton b = new PowerButton(channel);
                channel.setTarget(b);
                add(b);
            }

            add(Box.createRigidArea(Const.HDIM));
            add(Box.createHorizontalGlue());
            path = prefix + PATH_HV_VALUE;
            channel = localData.get(path);
            if (channel != null) {
                ConfigButton b = new ConfigButton(channel);
                channel.setTarget(b);
                add(b);
            }

            add(Box.createRigidArea(Const.HDIM));
            add(Box.createHorizontalGlue());
            path = prefix + PATH_HV_V;
            channel = localData.get(path);
            if (channel != null) {
                TrendButton b = new TrendButton(channel);
                channel.setTarget(b);
                add(b);
            }

            add(Box.createRigidArea(Const.HDIM));
            add(Box.createHorizontalGlue());
            path = prefix + PATH_HV_I;
            channel = localData.get(path);
            if (channel != null) {
                TrendButton b = new TrendButton(channel);
                channel.setTarget(b);
                add(b);
            }
            add(Box.createRigidArea(Const.HDIM));
            add(Box.createHorizontalGlue());
        }

    }

    /**
     * Same as RebPanel, with two more widgets for the DPhi state and DPhi setting, which only
     * corner REBs get; up to seven widgets in all.
     */
    private class CornerPanel extends Box {

        CornerPanel(String prefix) {
            super(BoxLayout.X_AXIS);
            setBorder(BorderFactory.createCompoundBorder(
                    BorderFactory.createLineBorder(Color.LIGHT_GRAY),
                    BorderFactory.createEmptyBorder(5, 10, 5, 10)));

            add(Box.createRigidArea(Const.HDIM));
            add(Box.createHorizontalGlue());
            String path = prefix + PATH_MAIN_STATE;
            DisplayChannel channel = localData.get(path);
            if (channel != null) {
                PowerButton b = new PowerButton(channel);
                channel.setTarget(b);
                add(b);
            }

            add(Box.createRigidArea(Const.HDIM));
            add(Box.createHorizontalGlue());
            path = prefix + PATH_HV_STATE;
            channel = localData.get(path);
            if (channel != null) {
                PowerButton b = new PowerButton(channel);
                channel.setTarget(b);
                add(b);
            }

            add(Box.createRigidArea(Const.HDIM));
            add(Box.createHorizontalGlue());
            path = prefix + PATH_HV_VALUE;
            channel = localData.get(path);
            if (channel != null) {
                ConfigButton b = new ConfigButton(channel);
                channel.setTarget(b);
                add(b);
            }

            add(Box.createRigidArea(Const.HDIM));
            add(Box.createHorizontalGlue());
            path = prefix + PATH_HV_V;
            channel = localData.get(path);
            if (channel != null) {
                TrendButton b = new TrendButton(channel);
                channel.setTarget(b);
                add(b);
            }

            add(Box.createRigidArea(Const.HDIM));
            add(Box.createHorizontalGlue());
            path = prefix + PATH_HV_I;
            channel = localData.get(path);
            if (channel != null) {
                TrendButton b = new TrendButton(channel);
                channel.setTarget(b);
                add(b);
            }

            add(Box.createRigidArea(Const.HDIM));
            add(Box.createHorizontalGlue());
            path = prefix + PATH_DPHI_STATE;
            channel = localData.get(path);
            if (channel != null) {
                PowerButton b = new PowerButton(channel);
                channel.setTarget(b);
                add(b);
            }

            add(Box.createRigidArea(Const.HDIM));
            add(Box.createHorizontalGlue());
            path = prefix + PATH_DPHI_VALUE;
            channel = localData.get(path);
            if (channel != null) {
                ConfigButton b = new ConfigButton(channel);
                channel.setTarget(b);
                add(b);
            }
            add(Box.createRigidArea(Const.HDIM));
            add(Box.createHorizontalGlue());
        }

    }

    /**
     * Opaque label with a raised bevel that acts as a button: its background shows the channel's
     * state string, and the path suffix decides its caption and which command a click sends.
     */
    private static class PowerButton extends JLabel implements Updatable {

        private final DisplayChannel channel;

        PowerButton(DisplayChannel channel) {
            this.channel = channel;
            this.setBorder(BorderFactory.createBevelBorder(BevelBorder.RAISED));
            this.setOpaque(true);
            setBackground(COLOR_UNKNOWN);
            // A path with none of the three state suffixes gets type -1 and an empty caption.
            switch (getType()) {
                case 0:
                    setText("   Main   ");
                    break;
                case 1:
                    setText(" HV Bias ");
                    break;
                case 2:
                    setText("   DPhi   ");
                    break;
                default:
                    break;
            }
            setToolTipText(Segment.getPathPrefix(channel.getPath()));
            // Called once here so the label shows the current value before the first update
            // arrives.
            update(channel);
            addMouseListener(new MouseAdapter() {

                @Override
                public void mouseClicked(MouseEvent e) {
                    // Only events with a click count of 1 act, so the second event of a double
                    // click does not open a second dialog.
                    if (e.getClickCount() == 1) {
                        onMouseClick();
                    }
                }

            });
        }

        @Override
        public void update(DisplayChannel channelHandle) {
            String state = (String)channel.getChannel().get();
            if(state==null) {
                setBackground(COLOR_UNKNOWN);
            } else {
                switch (state) {
                    case "TRIPPED":
                        setBackground(COLOR_TRIPPED);
                        break;
                    case "OFF":
                        setBackground(COLOR_OFF);
                        break;
                    case "ON":
                        setBackground(COLOR_ON);
                        break;
                    default:
                        setBackground(COLOR_UNKNOWN);
                        break;
                }
            }
        }

        /**
         * Maps the path suffix to the codes used by the constructor and onMouseClick: 0 main, 1 HV
         * bias, 2 DPhi, -1 otherwise.
         */
        private int getType() {
            String path = channel.getPath();
            if (path.endsWith(PATH_MAIN_STATE)) {
                return 0; //main
            }
            if (path.endsWith(PATH_HV_STATE)) {
                return 1; //hv on/off
            }
            if (path.endsWith(PATH_DPHI_STATE)) {
                return 2; //dphi on/off
            }
            return -1;
        }

        /**
         * The action comes from the current background: tripped asks "Reset?", off asks "Switch
         * ON?", on asks "Switch OFF?", and the unknown color asks nothing. Only the off case sets
         * switchOn, so both reset and switch-off send the Off form of the command.
         */
        private void onMouseClick() {
            Color bg = getBackground();
            String message = null;
            boolean switchOn = false;
            if (COLOR_TRIPPED.equals(bg)) {
                message = "Reset?";
            } else if (COLOR_OFF.equals(bg)) {
                message = "Switch ON?";
                switchOn = true;
            } else if (COLOR_ON.equals(bg)) {
                message = "Switch OFF?";
            }
            if (message != null) {
                // The path prefix without its trailing slash names the target, e.g. <raft>/<reb>/
                // becomes <raft>/<reb>.
                String title = Segment.getPathPrefix(channel.getPath());
                if (title.endsWith("/")) {
                    title = title.substring(0, title.length() - 1);
                }

                // The modal dialog blocks until answered; only OK continues, and cancel or closing
                // the dialog sends nothing.
                int out = JOptionPane.showConfirmDialog(this, message, title, JOptionPane.OK_CANCEL_OPTION);
                if (out == JOptionPane.OK_OPTION) {
                    // Builds a command such as "<agent>/<raft>/<reb> hvBiasOn": the agent name,
                    // the target, a space, then the command name for the type with On or Off
                    // appended.
                    StringBuilder command = new StringBuilder(channel.getChannel().getAgentName()).append("/").append(title).append(" ");
                    switch (getType()) {
                        case 0: {
                            command.append("powerReb");
                            break;
                        }
                        case 1: {
                            command.append("hvBias");
                            break;
                        }
                        case 2: {
                            command.append("dphi");
                            break;
                        }
                        default:
                            break;
                    }
                    command.append(switchOn ? "On" : "Off");
                    // The command goes through the console's command service; its result is not
                    // examined here.
                    CommandService.getService().send(command.toString());
                }
            }
        }

    }

    /**
     * Label showing a configuration value, such as the HV bias or DPhi setting, using the default
     * monitor format.
     */
    private static class ConfigButton extends JLabel implements Updatable {

        /**
         * Built once in the static block and shared by every ConfigButton as the field passed to
         * the formatter.
         */
        private static final MonitorField FIELD;

        static {
            FormattedValue fv = new FormattedValue(null, null, null, 0, null, false);
            FIELD = new MonitorField("value", "", fv, null);
        }
        DisplayChannel channel;

        ConfigButton(DisplayChannel channel) {
            this.channel = channel;
            this.setOpaque(true);
            setToolTipText(channel.getPath());
            update(channel);
        }

        @Override
        public void update(DisplayChannel channelHandle) {
            // Background, foreground and text all come from the formatter, so the label's look
            // follows MonitorFormat.DEFAULT for this channel.
            FormattedValue fv = MonitorFormat.DEFAULT.format(FIELD, channel);
            setBackground(fv.getBgColor());
            setForeground(fv.getFgColor());
            setText(fv.getText());
        }

    }

    /**
     * Label for an HV voltage or current reading, formatted with the standard VALUE field.
     */
    private static class TrendButton extends JLabel implements Updatable {

        DisplayChannel channel;

        TrendButton(DisplayChannel channel) {
            this.channel = channel;
            this.setOpaque(true);
            setToolTipText(channel.getPath());
            update(channel);
        }

        @Override
        public void update(DisplayChannel channelHandle) {
            FormattedValue fv = MonitorFormat.DEFAULT.format(MonitorField.VALUE, channel);
            setBackground(fv.getBgColor());
            setForeground(fv.getFgColor());
            // The channel's UNITS attribute is appended straight after the formatted text, with no
            // separator.
            setText(fv.getText() + channel.getChannel().get(AgentChannel.Key.UNITS));
        }
    }

}
