// Stand-in for the graphical console host (not available here): a Swing window that loads the
// console plugins and gives them pages, optional pages, monitor views, agent channels and commands.
package org.galvirio.ccs.gconsole.base;

import java.awt.BorderLayout;
import java.awt.GraphicsEnvironment;
import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.CountDownLatch;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JTabbedPane;
import javax.swing.MenuElement;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

import org.galvirio.ccs.Agent;
import org.galvirio.ccs.bus.data.AgentInfo;
import org.galvirio.ccs.gconsole.agent.command.CommandSender;
import org.galvirio.ccs.gconsole.annotations.Plugin;
import org.galvirio.ccs.gconsole.annotations.services.persist.Create;
import org.galvirio.ccs.gconsole.base.filter.AgentChannelsFilter;
import org.galvirio.ccs.gconsole.plugins.monitor.AbstractMonitorView;
import org.galvirio.ccs.gconsole.services.persist.Creator;
import org.galvirio.ccs.gconsole.plugins.monitor.TabbedView;
import org.galvirio.ccs.gconsole.plugins.trending.TrendingService;
import org.galvirio.ccs.gconsole.services.aggregator.AgentStatusAggregator;
import org.galvirio.ccs.gconsole.services.command.CommandService;
import org.galvirio.ccs.gconsole.services.optpage.OptionalPage;
import org.galvirio.ccs.gconsole.services.optpage.OptionalPageService;
import org.galvirio.ccs.messaging.AgentMessagingLayer;

/**
 * The graphical console: an agent of type CONSOLE on the bus and a window of pages (tabs). At its
 * start it loads every class carrying {@code @Plugin} found under {@code org/galvirio/ccs} on the
 * class path, and calls its {@code initialize()}. Its own pages: a monitor view of each worker
 * or service agent ("CCS Subsystems/agent/Monitor", opened when the agent appears) and the
 * trending page of the trending sources. "Console > New view" lists the {@code @Create} factories
 * of channel filters; the filter made is shown in the first persistable monitor view that
 * takes it.
 */
public class Console {

    private static final String PLUGIN_DESCRIPTOR = "Lorg/galvirio/ccs/gconsole/annotations/Plugin;";
    private static final String CREATE_DESCRIPTOR = "Lorg/galvirio/ccs/gconsole/annotations/services/persist/Create;";
    private static final String VIEW_TYPE = "org/galvirio/ccs/gconsole/plugins/monitor/PersistableMonitorView";
    private static volatile Console console;

    private final Agent agent;
    private final AgentStatusAggregator aggregator = new AgentStatusAggregator();
    private final OptionalPageService optionalPages = new OptionalPageService(this);
    private final CommandService commandService;
    private final TrendingService trendingService = new TrendingService();
    private final List<String> plugins = new ArrayList<>();
    private final Map<String, JComponent> pages = new LinkedHashMap<>();
    private final Map<String, Runnable> onClose = new LinkedHashMap<>();
    private final CountDownLatch closed = new CountDownLatch(1);
    private JFrame frame;
    private JTabbedPane tabs;
    private JMenu pagesMenu;
    private final JMenu viewsMenu = new JMenu("New view");
    private final List<String> viewClasses = new ArrayList<>();
    private JLabel status;

    private Console(Agent agent) {
        this.agent = agent;
        this.commandService = new CommandService(new CommandSender(agent.getMessagingAccess()));
    }

    /** The running console; null before {@link #start()}. */
    public static Console getConsole() {
        return console;
    }

    /**
     * Starts the console: its agent, its window (when there is a display), its plugins. Agents
     * already on the bus and those that come later get their pages.
     */
    public static synchronized Console start() throws Exception {
        if (console != null) {
            return console;
        }
        Agent a = new Agent("ccs-gconsole-" + ProcessHandle.current().pid(), AgentInfo.AgentType.CONSOLE);
        a.setAgentProperty(AgentInfo.CONSOLE_KIND, "graphical");
        a.startAgent();
        Console c = new Console(a);
        console = c;
        SwingUtilities.invokeAndWait(c::buildWindow);
        a.getMessagingAccess().addStatusMessageListener(c.aggregator);
        c.optionalPages.add(new MonitorPage());
        c.trendingService.loadSources();
        c.loadPlugins();
        a.getMessagingAccess().getAgentPresenceManager().addAgentPresenceListener(c.optionalPages);
        return c;
    }

    /** Runs the console alone, with the agents already on the bus of this program. */
    public static void main(String[] args) throws Exception {
        start().waitForClose();
        console.shutdown();
        System.exit(0);
    }

    public AgentMessagingLayer getMessagingAccess() {
        return agent.getMessagingAccess();
    }

    public Agent getAgent() {
        return agent;
    }

    public OptionalPageService getOptionalPageService() {
        return optionalPages;
    }

    public CommandService getCommandService() {
        return commandService;
    }

    public AgentStatusAggregator getStatusAggregator() {
        return aggregator;
    }

    public TrendingService getTrendingService() {
        return trendingService;
    }

    /** The class names of the plugins loaded. */
    public List<String> getPlugins() {
        return Collections.unmodifiableList(plugins);
    }

    public JFrame getFrame() {
        return frame;
    }

    /** Whether there is a window to show dialogs over. */
    public boolean isInteractive() {
        return frame != null && frame.isShowing();
    }

    private void buildWindow() {
        tabs = new JTabbedPane();
        status = new JLabel(" ");
        pagesMenu = new JMenu("Pages");
        if (GraphicsEnvironment.isHeadless()) {
            return;
        }
        frame = new JFrame("CCS graphical console");
        JMenuBar bar = new JMenuBar();
        JMenu file = new JMenu("Console");
        JMenuItem close = new JMenuItem("Close page");
        close.addActionListener(e -> {
            int i = tabs.getSelectedIndex();
            if (i >= 0) {
                closePage(tabs.getToolTipTextAt(i));
            }
        });
        JMenuItem trend = new JMenuItem("Trending");
        trend.addActionListener(e -> trendingService.show());
        JMenuItem exit = new JMenuItem("Exit");
        exit.addActionListener(e -> frame.dispose());
        file.add(close);
        file.add(trend);
        file.add(viewsMenu);
        file.add(exit);
        bar.add(file);
        bar.add(pagesMenu);
        frame.setJMenuBar(bar);
        frame.getContentPane().add(tabs, BorderLayout.CENTER);
        frame.getContentPane().add(status, BorderLayout.SOUTH);
        frame.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        frame.addWindowListener(new java.awt.event.WindowAdapter() {
            @Override
            public void windowClosed(java.awt.event.WindowEvent e) {
                closed.countDown();
            }
        });
        frame.setSize(1000, 700);
        frame.setVisible(true);
    }

    /** Shows a line in the status bar (and on standard output). */
    public void setStatus(String text) {
        System.out.println("gconsole: " + text);
        SwingUtilities.invokeLater(() -> status.setText(text));
    }

    /** The component shown under that page path, or null. Swing thread. */
    public JComponent getPage(String path) {
        return pages.get(path);
    }

    /** The paths of the pages shown. Swing thread. */
    public List<String> getPagePaths() {
        return new ArrayList<>(pages.keySet());
    }

    /** Shows a component as the page of that path, replacing what was there. Swing thread. */
    public void showPage(String path, JComponent component, Runnable whenClosed) {
        JComponent old = pages.put(path, component);
        if (old != null) {
            tabs.remove(old);
        }
        onClose.put(path, whenClosed);
        String title = path.substring(path.lastIndexOf('/') + 1);
        int slash = path.lastIndexOf('/');
        int prev = slash > 0 ? path.lastIndexOf('/', slash - 1) : -1;
        if (slash > 0) {
            title = path.substring(prev + 1, slash) + " " + title;
        }
        tabs.addTab(title, null, component, path);
        tabs.setSelectedComponent(component);
    }

    public void selectPage(String path) {
        JComponent c = pages.get(path);
        if (c != null) {
            tabs.setSelectedComponent(c);
        }
    }

    /** Closes the page and tells its owner. Swing thread. */
    public void closePage(String path) {
        JComponent c = pages.remove(path);
        if (c != null) {
            tabs.remove(c);
            Runnable r = onClose.remove(path);
            if (r != null) {
                r.run();
            }
        }
    }

    /** Puts an entry for the page in the "Pages" menu, under submenus that follow its path. */
    public void addPageMenuItem(String path, Runnable open) {
        String[] parts = path.split("/");
        JMenu menu = pagesMenu;
        for (int i = 0; i < parts.length - 1; i++) {
            JMenu sub = null;
            for (MenuElement e : menu.getPopupMenu().getSubElements()) {
                if (e instanceof JMenu && ((JMenu) e).getText().equals(parts[i])) {
                    sub = (JMenu) e;
                }
            }
            if (sub == null) {
                sub = new JMenu(parts[i]);
                menu.add(sub);
            }
            menu = sub;
        }
        for (MenuElement e : menu.getPopupMenu().getSubElements()) {
            if (!(e instanceof JMenu) && e instanceof JMenuItem && ((JMenuItem) e).getText().equals(parts[parts.length - 1])) {
                return;
            }
        }
        JMenuItem item = new JMenuItem(parts[parts.length - 1]);
        item.addActionListener(e -> open.run());
        menu.add(item);
    }

    /** Waits until the window is closed. */
    public void waitForClose() throws InterruptedException {
        if (frame != null) {
            closed.await();
        }
    }

    public void shutdown() {
        agent.shutdownAgent();
        console = null;
    }

    /** Finds and starts the plugins: classes under org/galvirio/ccs whose class file carries {@code @Plugin}. */
    private void loadPlugins() throws IOException {
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        TreeSet<String> names = new TreeSet<>();
        TreeSet<String> factories = new TreeSet<>();
        Enumeration<URL> roots = cl.getResources("org/galvirio/ccs");
        while (roots.hasMoreElements()) {
            URL u = roots.nextElement();
            if ("file".equals(u.getProtocol())) {
                Path dir = Paths.get(java.net.URI.create(u.toString()));
                Path base = dir.getParent().getParent().getParent();
                try (Stream<Path> s = Files.walk(dir)) {
                    s.filter(p -> p.toString().endsWith(".class")).forEach(p -> {
                        try {
                            sort(Files.readAllBytes(p), className(base.relativize(p).toString()), names, factories);
                        } catch (IOException x) {
                            setStatus("Cannot read " + p + ": " + x);
                        }
                    });
                }
            } else if ("jar".equals(u.getProtocol())) {
                JarFile jar = ((JarURLConnection) u.openConnection()).getJarFile();
                for (Enumeration<JarEntry> e = jar.entries(); e.hasMoreElements();) {
                    JarEntry je = e.nextElement();
                    if (je.getName().startsWith("org/galvirio/ccs/") && je.getName().endsWith(".class")) {
                        try (InputStream in = jar.getInputStream(je)) {
                            sort(in.readAllBytes(), className(je.getName()), names, factories);
                        }
                    }
                }
            }
        }
        for (String n : names) {
            try {
                Class<?> c = Class.forName(n, true, cl);
                if (c.isAnnotationPresent(Plugin.class) && ConsolePlugin.class.isAssignableFrom(c)) {
                    ConsolePlugin p = (ConsolePlugin) c.getDeclaredConstructor().newInstance();
                    p.initialize();
                    plugins.add(n);
                }
            } catch (Exception | LinkageError x) {
                setStatus("Plugin " + n + " not loaded: " + x);
            }
        }
        setStatus(plugins.size() + " plugins loaded");
        for (String n : factories) {
            try {
                for (java.lang.reflect.Method m : Creator.getFactories(Class.forName(n, false, cl), null)) {
                    Create c = m.getAnnotation(Create.class);
                    JMenuItem item = new JMenuItem(c.path().isEmpty() ? c.category() + ": " + c.name() : c.path());
                    item.setToolTipText(c.description());
                    item.addActionListener(e -> newView(m));
                    SwingUtilities.invokeLater(() -> viewsMenu.add(item));
                }
            } catch (Exception | LinkageError x) {
                setStatus("Factories of " + n + " not loaded: " + x);
            }
        }
    }

    /** Files a class by what its class file names: a plugin, @Create factories, a monitor view. */
    private void sort(byte[] classFile, String name, TreeSet<String> plugins, TreeSet<String> factories) {
        String text = new String(classFile, StandardCharsets.ISO_8859_1);
        if (text.contains(PLUGIN_DESCRIPTOR)) {
            plugins.add(name);
        }
        if (text.contains(CREATE_DESCRIPTOR)) {
            factories.add(name);
        }
        if (text.contains(VIEW_TYPE) && !name.startsWith("org.galvirio.ccs.gconsole.")) {
            viewClasses.add(name);
        }
    }

    /**
     * Makes a filter with the factory (the user may set it up or cancel), then shows it in the
     * first persistable monitor view that takes it.
     */
    private void newView(java.lang.reflect.Method factory) {
        Object filter;
        try {
            filter = Creator.create(factory);
        } catch (Exception x) {
            setStatus("Cannot create " + factory.getName() + ": " + x);
            return;
        }
        if (!(filter instanceof AgentChannelsFilter)) {
            return;
        }
        for (String n : viewClasses) {
            try {
                Object v = Class.forName(n, true, Thread.currentThread().getContextClassLoader()).getDeclaredConstructor().newInstance();
                if (!(v instanceof AbstractMonitorView)) {
                    continue;
                }
                AbstractMonitorView view = (AbstractMonitorView) v;
                view.setFilter((AgentChannelsFilter) filter);
                JComponent panel = view.getPanel();
                view.install();
                String path = "Views/" + ((AgentChannelsFilter) filter).getName();
                showPage(path, panel, view::uninstall);
                return;
            } catch (IllegalArgumentException x) {
                // this view does not take filters of that category
            } catch (Exception | LinkageError x) {
                setStatus("View " + n + " failed: " + x);
            }
        }
        setStatus("No view takes the filter " + filter);
    }

    private static String className(String file) {
        return file.substring(0, file.length() - ".class".length()).replace('/', '.').replace('\\', '.');
    }

    /** The console's own monitor page of each worker or service agent: all its channels. */
    private static final class MonitorPage implements OptionalPage {

        private final Map<String, TabbedView> views = new java.util.HashMap<>();

        @Override
        public boolean isAutoOpen() {
            return true;
        }

        @Override
        public String getPage(AgentInfo agent) {
            AgentInfo.AgentType t = agent.getType();
            return t == AgentInfo.AgentType.WORKER || t == AgentInfo.AgentType.SERVICE ? "CCS Subsystems/" + agent.getName() + "/Monitor" : null;
        }

        @Override
        public JComponent open(AgentInfo agent, JComponent existingComponent) {
            TabbedView view = new TabbedView();
            String prefix = agent.getName() + "/";
            view.setFilter(new AgentChannelsFilter() {
                @Override
                public List<String> getAgents() {
                    return Collections.singletonList(agent.getName());
                }

                @Override
                public String getDisplayPath(String originPath) {
                    return originPath.substring(prefix.length());
                }
            });
            view.install();
            views.put(getPage(agent), view);
            return view.getPanel();
        }

        @Override
        public void closed(String path) {
            TabbedView v = views.remove(path);
            if (v != null) {
                v.uninstall();
            }
        }
    }
}
