// Stand-in for the graphical console host (not available here): formats channel values for display.
package org.galvirio.ccs.gconsole.plugins.monitor;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

import org.galvirio.ccs.gconsole.services.aggregator.AgentChannel;

/**
 * Makes the text and colours of a field: numbers with the channel's FORMAT (else 4 significant
 * digits), a red background past an alarm limit, yellow past a warning limit, green within
 * limits, white where there are none.
 */
public class MonitorFormat {

    public static final MonitorFormat DEFAULT = new MonitorFormat();

    /** Formats one field of one display channel. */
    public FormattedValue format(MonitorField field, DisplayChannel channel) {
        List<DisplayChannel> l = new ArrayList<>(1);
        if (channel != null) {
            l.add(channel);
        }
        return format(field, l);
    }

    /** Formats the cell's field over its channels and keeps the result in the cell. */
    public void format(MonitorCell cell) {
        cell.setFormattedValue(format(cell.getField(), cell.getChannels()));
    }

    public FormattedValue format(MonitorField field, List<DisplayChannel> displayChannels) {
        List<AgentChannel> chans = new ArrayList<>();
        for (DisplayChannel dc : displayChannels) {
            chans.addAll(dc.getChannels());
        }
        FormattedValue t = field.getTemplate();
        String text;
        Color bg = null;
        AgentChannel first = chans.isEmpty() ? null : chans.get(0);
        if (field == MonitorField.NAME) {
            text = displayChannels.isEmpty() ? "" : displayChannels.get(0).getPath();
        } else if (field == MonitorField.UNITS) {
            text = first == null ? "" : str(first.get(AgentChannel.Key.UNITS));
        } else if (field == MonitorField.DESCRIPTION) {
            text = first == null ? "" : str(first.get(AgentChannel.Key.DESCRIPTION));
        } else if (field == MonitorField.AVERAGE_VALUE || field == MonitorField.MAX_VALUE || field == MonitorField.MIN_VALUE) {
            double sum = 0, max = Double.NEGATIVE_INFINITY, min = Double.POSITIVE_INFINITY;
            int n = 0;
            for (AgentChannel c : chans) {
                if (c.get() instanceof Number) {
                    double v = ((Number) c.get()).doubleValue();
                    sum += v;
                    max = Math.max(max, v);
                    min = Math.min(min, v);
                    n++;
                    bg = worse(bg, limitColor(c, v));
                }
            }
            double v = field == MonitorField.AVERAGE_VALUE ? sum / n : field == MonitorField.MAX_VALUE ? max : min;
            text = n == 0 ? "" : number(first, v);
        } else {
            Object v = first == null ? null : first.get();
            text = v instanceof Number ? number(first, ((Number) v).doubleValue()) : str(v);
            if (v instanceof Number) {
                bg = limitColor(first, ((Number) v).doubleValue());
            }
        }
        Color fg = t == null || t.getFgColor() == null ? MonitorField.COLOR_FG : t.getFgColor();
        if (t != null && t.getBgColor() != null) {
            bg = t.getBgColor();
        }
        return new FormattedValue(text, fg, bg == null ? MonitorField.COLOR_NA : bg,
                t == null ? 0 : t.getHorizontalAlignment(), first == null ? null : first.getPath(), t != null && t.isEditable());
    }

    private static String str(Object o) {
        return o == null ? "" : o.toString();
    }

    private static String number(AgentChannel c, double v) {
        Object f = c == null ? null : c.get(AgentChannel.Key.FORMAT);
        if (f instanceof String && !((String) f).isEmpty()) {
            try {
                return String.format(f.toString(), v);
            } catch (java.util.IllegalFormatException x) {
                // falls back to the default below
            }
        }
        if (v == Math.rint(v) && Math.abs(v) < 1e9) {
            return Long.toString((long) v);
        }
        return String.format("%.4g", v);
    }

    private static Color limitColor(AgentChannel c, double v) {
        if (Double.isNaN(v)) {
            return null;
        }
        Double la = num(c.get(AgentChannel.Key.LOW_ALARM)), ha = num(c.get(AgentChannel.Key.HIGH_ALARM));
        Double lw = num(c.get(AgentChannel.Key.LOW_WARN)), hw = num(c.get(AgentChannel.Key.HIGH_WARN));
        if ((la != null && v < la) || (ha != null && v > ha)) {
            return MonitorField.COLOR_ERR;
        }
        if ((lw != null && v < lw) || (hw != null && v > hw)) {
            return MonitorField.COLOR_WARN;
        }
        return la != null || ha != null || lw != null || hw != null ? MonitorField.COLOR_GOOD : null;
    }

    private static Color worse(Color a, Color b) {
        if (a == MonitorField.COLOR_ERR || b == MonitorField.COLOR_ERR) {
            return MonitorField.COLOR_ERR;
        }
        if (a == MonitorField.COLOR_WARN || b == MonitorField.COLOR_WARN) {
            return MonitorField.COLOR_WARN;
        }
        return a != null ? a : b;
    }

    private static Double num(Object o) {
        if (o instanceof Number) {
            return ((Number) o).doubleValue();
        }
        if (o instanceof String) {
            try {
                return Double.valueOf((String) o);
            } catch (NumberFormatException x) {
                return null;
            }
        }
        return null;
    }
}
