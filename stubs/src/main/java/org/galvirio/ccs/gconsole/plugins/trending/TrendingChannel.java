// Stand-in for the graphical console host (not available here): a channel a trending source serves.
package org.galvirio.ccs.gconsole.plugins.trending;

import java.util.Objects;

/** A channel of a trending source, known by its path. */
public class TrendingChannel {

    private final String path;
    private final String description;

    public TrendingChannel(String path) {
        this(path, null);
    }

    public TrendingChannel(String path, String description) {
        this.path = path;
        this.description = description;
    }

    public String getPath() {
        return path;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof TrendingChannel && Objects.equals(path, ((TrendingChannel) o).path);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(path);
    }

    @Override
    public String toString() {
        return path;
    }
}
