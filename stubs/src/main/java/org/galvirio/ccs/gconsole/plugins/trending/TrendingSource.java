// Stand-in for the graphical console host (not available here): a provider of trending data.
package org.galvirio.ccs.gconsole.plugins.trending;

import java.util.EnumSet;
import java.util.List;

/**
 * A source of trending data for the console's trending page. Sources are found with
 * {@link java.util.ServiceLoader} (a {@code META-INF/services} entry) or added to the
 * {@link TrendingService}.
 */
public abstract class TrendingSource {

    public abstract List<TrendingChannel> getChannels();

    /**
     * The data of the channel between begin and end (milliseconds); may block. history is the
     * data given last time for this channel, or null.
     */
    public abstract TrendData get(TrendingChannel channel, long begin, long end, EnumSet<Trend.Meta> metadata, TrendData history);
}
