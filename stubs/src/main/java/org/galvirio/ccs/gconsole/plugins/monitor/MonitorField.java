// Stand-in for the graphical console host (not available here): what a monitor cell shows of its channels.
package org.galvirio.ccs.gconsole.plugins.monitor;

import java.awt.Color;
import java.util.Set;

import javax.swing.SwingConstants;

import org.galvirio.ccs.gconsole.services.aggregator.AgentChannel;

/**
 * A field of a monitor view: the value of a channel, the average, largest or smallest value of
 * several, its units... The template gives the colours and alignment where they are set.
 */
public class MonitorField {

    public static final Color COLOR_FG = Color.BLACK;
    public static final Color COLOR_GOOD = new Color(160, 255, 160);
    public static final Color COLOR_WARN = new Color(255, 255, 120);
    public static final Color COLOR_ERR = new Color(255, 150, 150);
    public static final Color COLOR_OFF = new Color(190, 190, 190);
    public static final Color COLOR_NA = Color.WHITE;

    public static final MonitorField NAME = new MonitorField("NAME", "Name", new FormattedValue(null, null, null, SwingConstants.LEFT, null, false), null);
    public static final MonitorField VALUE = new MonitorField("VALUE", "Value", new FormattedValue(null, null, null, SwingConstants.RIGHT, null, false), null);
    public static final MonitorField UNITS = new MonitorField("UNITS", "Units", new FormattedValue(null, null, null, SwingConstants.LEFT, null, false), null);
    public static final MonitorField DESCRIPTION = new MonitorField("DESCRIPTION", "Description", new FormattedValue(null, null, null, SwingConstants.LEFT, null, false), null);
    public static final MonitorField AVERAGE_VALUE = new MonitorField("AVERAGE_VALUE", "Average", new FormattedValue(null, null, null, SwingConstants.RIGHT, null, false), null);
    public static final MonitorField MAX_VALUE = new MonitorField("MAX_VALUE", "Max", new FormattedValue(null, null, null, SwingConstants.RIGHT, null, false), null);
    public static final MonitorField MIN_VALUE = new MonitorField("MIN_VALUE", "Min", new FormattedValue(null, null, null, SwingConstants.RIGHT, null, false), null);

    private final String name;
    private final String title;
    private final FormattedValue template;
    private final Set<AgentChannel.Key> keys;

    /**
     * @param name the field's name
     * @param title its column title
     * @param template colours and alignment to use where they are set (null parts are computed)
     * @param keys the channel attributes it depends on; null for the value only
     */
    public MonitorField(String name, String title, FormattedValue template, Set<AgentChannel.Key> keys) {
        this.name = name;
        this.title = title;
        this.template = template;
        this.keys = keys;
    }

    public String getName() {
        return name;
    }

    public String getTitle() {
        return title;
    }

    public FormattedValue getTemplate() {
        return template;
    }

    public Set<AgentChannel.Key> getKeys() {
        return keys;
    }

    /** The standard fields. */
    public static MonitorField[] values() {
        return new MonitorField[]{NAME, VALUE, UNITS, DESCRIPTION, AVERAGE_VALUE, MAX_VALUE, MIN_VALUE};
    }

    @Override
    public String toString() {
        return title;
    }
}
