// Stand-in for the graphical console host (not available here): the trending page of the console.
package org.galvirio.ccs.gconsole.plugins.trending;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.ServiceLoader;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.DefaultListModel;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.SwingWorker;

import org.galvirio.ccs.gconsole.base.Console;

/**
 * Keeps the trending sources and shows the trending page: the channels of all sources, and a
 * plot of the one chosen over the last 10 minutes, hour or day, with its min/max band and
 * limits where the source gives them.
 */
public class TrendingService {

    private static final String PAGE = "Trending/Plots";
    private static final long[] RANGES = {10 * 60_000L, 3_600_000L, 86_400_000L};
    private final List<TrendingSource> sources = new CopyOnWriteArrayList<>();
    private DefaultListModel<Trend> trends;
    private JList<Trend> list;

    /** Adds the sources registered as services. */
    public void loadSources() {
        for (TrendingSource s : ServiceLoader.load(TrendingSource.class, Thread.currentThread().getContextClassLoader())) {
            add(s);
        }
    }

    public void add(TrendingSource source) {
        sources.add(source);
    }

    public List<TrendingSource> getSources() {
        return new ArrayList<>(sources);
    }

    /** Opens the trending page. Swing thread. */
    public void show() {
        show(new String[0]);
    }

    /** Opens the trending page with the channels of these paths chosen. Swing thread. */
    public void show(String... paths) {
        Console c = Console.getConsole();
        if (c.getPage(PAGE) == null) {
            c.showPage(PAGE, buildPage(), () -> list = null);
        }
        c.selectPage(PAGE);
        for (int i = 0; i < trends.size(); i++) {
            for (String p : paths) {
                if (trends.get(i).getChannel().getPath().equals(p)) {
                    list.setSelectedIndex(i);
                }
            }
        }
    }

    private JComponent buildPage() {
        trends = new DefaultListModel<>();
        for (TrendingSource s : sources) {
            for (TrendingChannel ch : s.getChannels()) {
                trends.addElement(new Trend(s, ch) {
                    @Override
                    public String toString() {
                        return ch.getPath();
                    }
                });
            }
        }
        list = new JList<>(trends);
        JComboBox<String> range = new JComboBox<>(new String[]{"10 minutes", "1 hour", "1 day"});
        Plot plot = new Plot();
        Runnable load = () -> {
            Trend t = list.getSelectedValue();
            if (t == null) {
                return;
            }
            long end = System.currentTimeMillis();
            long begin = end - RANGES[range.getSelectedIndex()];
            plot.setTrend(t, null);
            new SwingWorker<TrendData, Void>() {
                @Override
                protected TrendData doInBackground() {
                    return t.refresh(begin, end);
                }

                @Override
                protected void done() {
                    try {
                        plot.setTrend(t, get());
                    } catch (Exception x) {
                        Console.getConsole().setStatus("Trend of " + t + " failed: " + x);
                    }
                }
            }.execute();
        };
        list.addListSelectionListener(e -> {
            if (!e.getValueIsAdjusting()) {
                load.run();
            }
        });
        range.addActionListener(e -> load.run());
        JPanel right = new JPanel(new BorderLayout());
        right.add(range, BorderLayout.NORTH);
        right.add(plot, BorderLayout.CENTER);
        return new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, new JScrollPane(list), right);
    }

    /** Draws the series of a trend: values in blue, min/max in grey, warning and alarm limits. */
    private static final class Plot extends JPanel {

        private static final long serialVersionUID = 1L;
        private Trend trend;
        private TrendData data;

        void setTrend(Trend trend, TrendData data) {
            this.trend = trend;
            this.data = data;
            repaint();
        }

        @Override
        protected void paintComponent(Graphics g0) {
            super.paintComponent(g0);
            Graphics2D g = (Graphics2D) g0;
            int w = getWidth(), h = getHeight(), m = 50;
            g.setColor(Color.WHITE);
            g.fillRect(m, 10, w - m - 10, h - m - 10);
            g.setColor(Color.BLACK);
            g.drawRect(m, 10, w - m - 10, h - m - 10);
            if (trend == null) {
                return;
            }
            g.drawString(trend.getChannel().getPath() + (data == null ? " (loading...)" : ""), m + 5, 25);
            if (data == null || data.getValues("value") == null) {
                return;
            }
            long[] r = data.getTimeRange();
            double lo = Double.POSITIVE_INFINITY, hi = Double.NEGATIVE_INFINITY;
            for (String k : data.getKeys()) {
                for (double v : data.getValues(k)) {
                    lo = Math.min(lo, v);
                    hi = Math.max(hi, v);
                }
            }
            if (!(hi > lo)) {
                hi = lo + 1;
            }
            double x0 = r[0], xs = (w - m - 10) / (double) Math.max(1, r[1] - r[0]);
            double yl = lo, ys = (h - m - 30) / (hi - lo);
            for (String k : data.getKeys()) {
                g.setColor(k.equals("value") ? Color.BLUE : k.startsWith("alarm") ? Color.RED
                        : k.startsWith("warning") ? Color.ORANGE : Color.GRAY);
                g.setStroke(new BasicStroke(k.equals("value") ? 2f : 1f));
                // A series without times of its own (min, max, rms) goes with the values' times.
                long[] t = data.getTimes(k) != null ? data.getTimes(k) : data.getTimes("value");
                double[] v = data.getValues(k);
                for (int i = 1; i < Math.min(t.length, v.length); i++) {
                    g.drawLine((int) (m + (t[i - 1] - x0) * xs), (int) (h - m - (v[i - 1] - yl) * ys),
                            (int) (m + (t[i] - x0) * xs), (int) (h - m - (v[i] - yl) * ys));
                }
            }
            g.setColor(Color.BLACK);
            g.drawString(String.format("%.3g", hi), 2, 40);
            g.drawString(String.format("%.3g", lo), 2, h - m);
            SimpleDateFormat f = new SimpleDateFormat("HH:mm:ss");
            g.drawString(f.format(new Date(r[0])), m, h - m + 25);
            g.drawString(f.format(new Date(r[1])), w - 70, h - m + 25);
        }
    }
}
