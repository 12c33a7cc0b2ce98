// Stand-in for the graphical console host (not available here): offers and opens the optional pages.
package org.galvirio.ccs.gconsole.services.optpage;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JComponent;

import org.galvirio.ccs.bus.data.AgentInfo;
import org.galvirio.ccs.gconsole.base.Console;
import org.galvirio.ccs.gconsole.util.ThreadUtil;
import org.galvirio.ccs.messaging.AgentPresenceListener;

/**
 * Keeps the optional pages of the plugins. For each agent that connects, each page that applies
 * to it is put in the "Pages" menu, and opened if it opens by itself. A page already shown stays
 * as it is when its agent comes back. A page closed by the user hears of it.
 */
public class OptionalPageService implements AgentPresenceListener {

    private final Console console;
    private final List<OptionalPage> pages = new CopyOnWriteArrayList<>();
    private final Map<String, AgentInfo> agents = new LinkedHashMap<>();

    public OptionalPageService(Console console) {
        this.console = console;
    }

    public void add(OptionalPage page) {
        pages.add(page);
        List<AgentInfo> now;
        synchronized (agents) {
            now = new ArrayList<>(agents.values());
        }
        now.forEach(a -> offer(page, a));
    }

    public void remove(OptionalPage page) {
        pages.remove(page);
    }

    @Override
    public void connected(AgentInfo... infos) {
        for (AgentInfo a : infos) {
            synchronized (agents) {
                agents.put(a.getName(), a);
            }
            pages.forEach(p -> offer(p, a));
        }
    }

    @Override
    public void disconnected(AgentInfo... infos) {
        synchronized (agents) {
            for (AgentInfo a : infos) {
                agents.remove(a.getName());
            }
        }
    }

    private void offer(OptionalPage page, AgentInfo agent) {
        String path;
        try {
            path = page.getPage(agent);
        } catch (RuntimeException x) {
            console.setStatus("Page of " + page.getClass().getName() + " failed: " + x);
            return;
        }
        if (path == null) {
            return;
        }
        ThreadUtil.invokeLater(() -> {
            console.addPageMenuItem(path, () -> open(page, agent, path));
            if (page.isAutoOpen()) {
                open(page, agent, path);
            }
        });
    }

    /** Opens the page on the Swing thread, or shows it if it is open. */
    void open(OptionalPage page, AgentInfo agent, String path) {
        if (console.getPage(path) != null) {
            console.selectPage(path);
            return;
        }
        JComponent c;
        try {
            c = page.open(agent, null);
        } catch (RuntimeException | LinkageError x) {
            console.setStatus("Opening " + path + " failed: " + x);
            return;
        }
        if (c == null) {
            return;
        }
        console.showPage(path, c, () -> page.closed(path));
        page.opened(path);
    }
}
