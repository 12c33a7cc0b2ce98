// Stand-in for the graphical console host (not available here): base of the monitor views.
package org.galvirio.ccs.gconsole.plugins.monitor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.JComponent;

import org.galvirio.ccs.gconsole.base.Console;
import org.galvirio.ccs.gconsole.base.filter.AgentChannelsFilter;
import org.galvirio.ccs.gconsole.services.aggregator.AgentChannel;
import org.galvirio.ccs.gconsole.services.aggregator.AgentStatusAggregator;
import org.galvirio.ccs.gconsole.services.persist.Persistable;
import org.galvirio.ccs.gconsole.util.ThreadUtil;

/**
 * A view of agent channels. Once installed, it keeps {@link #data} (display path to display
 * channel, in path order) from the channels its filter takes; on the Swing thread it calls
 * {@link #resetChannels()} when channels come or go, then tells each display channel's target
 * of new values and calls {@link #update()}.
 */
public abstract class AbstractMonitorView implements AgentStatusAggregator.Listener {

    /** Display path to display channel; changed on the Swing thread only. */
    protected final Map<String, DisplayChannel> data = new TreeMap<>();
    private final Map<AgentChannel, List<DisplayChannel>> byChannel = new HashMap<>();
    private AgentChannelsFilter filter;
    private AgentStatusAggregator aggregator;
    private final Descriptor descriptor = new Descriptor();

    public AgentChannelsFilter getFilter() {
        return filter;
    }

    public void setFilter(AgentChannelsFilter filter) {
        this.filter = filter;
    }

    /** Starts following the console's channels. */
    public void install() {
        aggregator = Console.getConsole().getStatusAggregator();
        aggregator.addListener(this);
        Collection<AgentChannel> now = aggregator.getChannels();
        ThreadUtil.invokeNowOrLater(() -> {
            add(now);
            resetChannels();
        });
    }

    /** Stops following the channels. */
    public void uninstall() {
        if (aggregator != null) {
            aggregator.removeListener(this);
            aggregator = null;
        }
    }

    @Override
    public void onChannels(List<AgentChannel> added, List<AgentChannel> changed) {
        ThreadUtil.invokeLater(() -> {
            if (aggregator == null) {
                return;
            }
            if (add(added)) {
                resetChannels();
            }
            for (AgentChannel c : changed) {
                List<DisplayChannel> l = byChannel.get(c);
                if (l != null) {
                    l.forEach(DisplayChannel::update);
                }
            }
            update();
        });
    }

    private boolean add(Collection<AgentChannel> channels) {
        // A view may keep its filter itself (overriding getFilter), so it is asked for each time.
        AgentChannelsFilter filter = getFilter();
        boolean any = false;
        for (AgentChannel c : channels) {
            if (byChannel.containsKey(c) || (filter != null && !filter.accept(c))) {
                continue;
            }
            List<String> paths = filter == null ? List.of(c.getPath()) : filter.getDisplayPaths(c);
            List<DisplayChannel> dcs = new ArrayList<>(paths.size());
            for (String p : paths) {
                if (p == null) {
                    continue;
                }
                DisplayChannel dc = data.computeIfAbsent(p, DisplayChannel::new);
                dc.addChannel(c);
                dcs.add(dc);
            }
            byChannel.put(c, dcs);
            any |= !dcs.isEmpty();
        }
        return any;
    }

    /** Called on the Swing thread when the set of display channels changed. */
    protected void resetChannels() {
    }

    /** Called on the Swing thread after display channels were told of new values. */
    protected void update() {
    }

    /** The component showing this view. */
    public abstract JComponent getPanel();

    public Persistable.Descriptor getDescriptor() {
        return descriptor;
    }

    /** The kept state of a monitor view. */
    public static class Descriptor extends Persistable.Descriptor {

        private static final long serialVersionUID = 1L;
    }
}
