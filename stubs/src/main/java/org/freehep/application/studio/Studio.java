// Stand-in for the FreeHEP Studio application (FreeHEP application framework, not on Maven
// Central): loads the plugins named on its command line, runs their init and postInit, and shows
// the pages they open, as tabs of one window. Nothing else of the Studio is there. Its start
// also boots, in the same program, the agents whose descriptions are named after "--".
package org.freehep.application.studio;

import java.awt.Component;
import java.awt.GraphicsEnvironment;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JFrame;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

import org.freehep.util.FreeHEPLookup;
import org.galvirio.ccs.Agent;
import org.galvirio.ccs.BootUtils;
import org.galvirio.ccs.Subsystem;
import org.galvirio.ccs.bus.data.AgentInfo;

/** The Studio: its lookup, its page manager, and the window the pages are shown in. */
public class Studio {

    private static Studio application;
    private final FreeHEPLookup lookup = new FreeHEPLookup();
    private final PageManager pageManager = new PageManager();
    private JFrame frame;

    /** Opens pages as tabs of the Studio's window. */
    public class PageManager {

        private final JTabbedPane tabs = new JTabbedPane();
        private final List<String> titles = new ArrayList<>();

        public void openPage(Component page, String title, Icon icon) {
            titles.add(title);
            SwingUtilities.invokeLater(() -> {
                tabs.addTab(title, icon, page);
                tabs.setSelectedComponent(page);
            });
        }

        /** The titles of the pages opened. */
        public List<String> getPageTitles() {
            return new ArrayList<>(titles);
        }
    }

    public static synchronized Studio getApplication() {
        if (application == null) {
            application = new Studio();
        }
        return application;
    }

    public FreeHEPLookup getLookup() {
        return lookup;
    }

    public PageManager getPageManager() {
        return pageManager;
    }

    /** Loads the plugins (init of each, then postInit of each) and shows the window. */
    public void start(List<Plugin> plugins) throws Exception {
        for (Plugin p : plugins) {
            p.load();
        }
        plugins.forEach(Plugin::started);
        if (!GraphicsEnvironment.isHeadless()) {
            SwingUtilities.invokeLater(() -> {
                frame = new JFrame("FreeHEP Studio (stand-in)");
                frame.getContentPane().add(pageManager.tabs);
                frame.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
                frame.setSize(900, 650);
                frame.setVisible(true);
            });
        }
    }

    /**
     * Runs the Studio: {@code <plugin class>... [-- [<agent>=]<description>...]}. Its console agent,
     * whose bus access {@link Agent#getEnvironmentMessagingAccess()} gives the plugins, starts
     * first; then the subsystems of the descriptions are booted as {@code Main} boots them, on the
     * in-process bus, under the agent name given before {@code =} if any; then the plugins are
     * loaded.
     */
    public static void main(String[] args) throws Exception {
        int dashes = java.util.Arrays.asList(args).indexOf("--");
        int last = dashes < 0 ? args.length : dashes;
        new Agent("studio-" + ProcessHandle.current().pid(), AgentInfo.AgentType.CONSOLE).startAgent();
        for (int i = last + 1; i < args.length; i++) {
            int eq = args[i].indexOf('=');
            Subsystem s = BootUtils.getSubsystemFromFile(args[i].substring(eq + 1), null, eq < 0 ? null : args[i].substring(0, eq));
            s.startAgent();
            System.out.println("Started " + s.getName() + " from " + args[i]);
        }
        List<Plugin> plugins = new ArrayList<>();
        for (int i = 0; i < last; i++) {
            plugins.add((Plugin) Class.forName(args[i], true, Thread.currentThread().getContextClassLoader())
                    .getDeclaredConstructor().newInstance());
        }
        getApplication().start(plugins);
    }
}
