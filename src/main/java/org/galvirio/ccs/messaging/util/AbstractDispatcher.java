/*
 * Collects timing statistics for dispatched tasks and publishes them periodically. Reports
 * accumulate per direction, bus, order, stage and configured period in an accumulator Status.
 * Timer tasks, each serving a period and its multiples, call updateStatistics. That swaps each due
 * period's counters for averaged snapshots, stores them in a new output Status and notifies
 * listeners. Periods come from a "periods" argument in seconds; with none, no timers exist,
 * reports are dropped and getStatus returns null.
 */
package org.galvirio.ccs.messaging.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

import org.galvirio.ccs.bus.definition.Bus;
import org.galvirio.ccs.utilities.logging.Logger;

public abstract class AbstractDispatcher implements Dispatcher {

    private static final Logger LOGGER = Logger.getLogger("org.galvirio.ccs.messaging.Dispatcher");

    private static final int[] DEF_PERIODS = new int[]{
    };
    /**
     * One daemon timer thread shared by every dispatcher instance.
     */
    protected static final Timer timer = new Timer("Dispatcher timer", true);
    private final int[] periods;
    private final Status statusAccumulator;
    private volatile Status statusOut;
    private final Task[] statusTasks;
    private final CopyOnWriteArrayList<StatusListener> listeners = new CopyOnWriteArrayList<>();

    protected AbstractDispatcher(String... args) {
        int[] pp = getIntArrayArg("periods", args);
        if (pp == null) {
            periods = DEF_PERIODS;
        } else {
            // Sorting ascending puts any zero period at index 0, which updateStatistics relies on,
            // and lets longer multiples join a shorter period's task.
            Arrays.sort(pp);
            periods = pp;
        }
        if (periods.length == 0) {
            statusAccumulator = null;
            statusTasks = new Task[0];
        } else {
            statusAccumulator = new Status(periods, true);
            ArrayList<Task> tasks = new ArrayList<>();
            // With periods 0:10:60:90, period 0 gets no task and 10 starts one. 60 and 90 join it
            // because both divide by 10, becoming due every 6th and 9th run of that task. A period
            // such as 15 would start its own task.
            for (int pid = 0; pid < periods.length; pid++) {
                int seconds = periods[pid];
                if (seconds > 0) {
                    boolean needsNewTask = true;
                    for (Task task : tasks) {
                        if (seconds % task.getPeriod() == 0) {
                            task.add(pid);
                            needsNewTask = false;
                            break;
                        }
                    }
                    if (needsNewTask) {
                        Task t = new Task(pid);
                        tasks.add(t);
                    }
                }
            }
            statusTasks = tasks.toArray(new Task[tasks.size()]);
            // Starts with zeroed buckets so getStatus has something to return before the first
            // update.
            statusOut = new Status(periods, true);
        }
    }

    @Override
    public void initialize() {
        for (Task task : statusTasks) {
            // Delay 0 runs each task at once; the period is in seconds, converted in long
            // arithmetic. A TimerTask can be scheduled only once, so calling initialize again, or
            // after shutdown, makes Timer throw IllegalStateException.
            timer.scheduleAtFixedRate(task, 0, task.getPeriod() * 1000L);
        }
    }

    @Override
    public void shutdown() {
        for (Task task : statusTasks) {
            task.cancel();
        }
    }

    protected void report(Runnable run, long taskID, boolean incoming, Bus bus, Order order, long duration, Stage... stages) {
        if (run instanceof Dispatcher.Task) {
            ((Dispatcher.Task) run).stageEnded(stages);
        }
        // Null when no periods are configured, so only the task callback above happens.
        if (statusAccumulator != null) {
            statusAccumulator.addReport(taskID, incoming, bus, order, duration, stages);
        }
    }

    protected void updateStatistics(ArrayList<Integer> ids) {
        // A period of 0 has no timer of its own; it is recomputed on every run of any task,
        // covering the span since the previous tick.
        if (periods[0] == 0) {
            ids.add(0);
        }
        // statusOut is replaced rather than changed in place, so getStatus readers see a complete
        // snapshot.
        Status out = statusAccumulator.compute(ids, statusOut);
        statusOut = out;
        notifyListeners(out);
    }

    @Override
    public Status getStatus() {
        return statusOut;
    }

    /**
     * Holds one Bucket per combination of direction, bus, order and period in a flat array. The
     * accumulator collects raw sums; instances returned by compute hold averages.
     */
    protected static class Status implements Dispatcher.Status {

        private final int[] periods;
        private final Bucket[] buckets;
        private final int cIncoming;
        private final int cBus;
        private final int nPeriods;

        protected Status(int[] periods, boolean createBuckets) {
            this.periods = periods;
            this.nPeriods = periods.length;
            this.cBus = Order.values().length * nPeriods;
            this.cIncoming = Bus.values().length * cBus;
            this.buckets = new Bucket[2 * cIncoming];
            if (createBuckets) {
                for (int i = 0; i < 2 * cIncoming; i++) {
                    buckets[i] = new Bucket();
                }
            }
        }

        @Override
        public long getTime(boolean incoming, Bus bus, Order order, Stage stage, Stat stat, int periodID) {
            Bin bin = getBin(incoming, bus, order, stage, periodID);
            switch (stat) {
                case MAX:
                    return bin.timeMax;
                case AVERAGE:
                    // In a computed status timeSum already holds the average, since Bucket.compute
                    // divided it by the count.
                    return bin.timeSum;
                default:
                    return 0;
            }
        }

        @Override
        public long getCompletedTasks(boolean incoming, Bus bus, Order order, Stage stage, int periodID) {
            return getBin(incoming, bus, order, stage, periodID).n;
        }

        protected final int getBucketIndex(boolean incoming, Bus bus, Order order, int periodID) {
            // Layout is [direction][bus][order][period], outgoing after incoming. With two
            // periods, cBus is 3 orders times 2 = 6. An outgoing report on the bus with ordinal 1,
            // order OOB and period 1 therefore lands at cIncoming + 6 + 4 + 1.
            return (incoming ? 0 : 1) * cIncoming + bus.ordinal() * cBus + order.ordinal() * nPeriods + periodID;
        }

        protected final Bucket getBucket(boolean incoming, Bus bus, Order order, int periodID) {
            return buckets[getBucketIndex(incoming, bus, order, periodID)];
        }

        protected Bin getBin(boolean incoming, Bus bus, Order order, Stage stage, int periodID) {
            return getBucket(incoming, bus, order, periodID).bins.get(stage);
        }

        protected void addReport(long taskID, boolean incoming, Bus bus, Order order, long duration, Stage... stages) {
            // A report counts toward every period, so it updates the nPeriods adjacent buckets for
            // its direction, bus and order, for every given stage. The first of these buckets is
            // the group's lock, matching compute.
            int i0 = getBucketIndex(incoming, bus, order, 0);
            synchronized (buckets[i0]) {
                for (int i = i0; i < i0 + nPeriods; i++) {
                    Bucket bucket = buckets[i];
                    for (Stage stage : stages) {
                        Bin bin = bucket.bins.get(stage);
                        bin.n++;
                        bin.timeSum += duration;
                        if (duration > bin.timeMax) {
                            bin.timeMax = duration;
                        }
                    }
                }
            }
        }

        protected Status compute(List<Integer> ids, Status previous) {
            Status out = new Status(previous.periods, false);
            // Steps one group of nPeriods buckets at a time and, under that group's lock, swaps
            // out only the due periods, which resets their counters.
            for (int i0 = 0; i0 < buckets.length; i0 += nPeriods) {
                synchronized (buckets[i0]) {
                    for (int i : ids) {
                        out.buckets[i0 + i] = buckets[i0 + i].compute();
                    }
                }
            }
            // Periods not due keep the previous output's snapshot, so each period changes only
            // when its own interval ends.
            for (int i = 0; i < buckets.length; i++) {
                if (out.buckets[i] == null) {
                    out.buckets[i] = previous.buckets[i];
                }
            }
            return out;
        }
    }

    protected static class Bucket {

        protected EnumMap<Stage, Bin> bins;

        protected Bucket() {
            init();
        }

        /**
         * Shares the bins rather than copying them; compute then gives this bucket new bins,
         * leaving the shared ones to the snapshot.
         */
        protected Bucket(Bucket other) {
            bins = other.bins;
        }

        protected void init() {
            bins = new EnumMap<>(Stage.class);
            for (Stage stage : Stage.values()) {
                bins.put(stage, new Bin());
            }
        }

        protected Bucket compute() {
            Bucket out = new Bucket(this);
            for (Bin bin : out.bins.values()) {
                if (bin.n > 0) {
                    // Integer division turns the sum into an average; for example, 3 tasks of 10,
                    // 20 and 31 ms give 20. Bins with no tasks stay 0.
                    bin.timeSum /= bin.n;
                }
            }
            init();
            return out;
        }
    }

    protected static class Bin {

        protected long n;
        protected long timeSum;
        protected long timeMax;
    }

    @Override
    public void addStatusListener(StatusListener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeStatusListener(StatusListener listener) {
        listeners.remove(listener);
    }

    private void notifyListeners(Status status) {
        for (StatusListener listener : listeners) {
            try {
                listener.statusChanged(status);
            } catch (Exception x) {
                Logger logger = getLogger();
                if (logger != null) {
                    getLogger().warn("Error notifying " + listener + " of " + getClass().getSimpleName() + " status change.", x);
                }
            }
        }
    }

    protected Logger getLogger() {
        return LOGGER;
    }

    protected final Integer getIntegerArg(String key, String[] args) {
        for (String arg : args) {
            // Only arguments of the form key=value count; one with no '=' or more than one is
            // skipped. The first match wins, and a non-numeric value throws NumberFormatException.
            String[] ss = arg.split("=");
            if (ss.length == 2) {
                if (ss[0].equals(key)) {
                    return Integer.parseInt(ss[1]);
                }
            }
        }
        return null;
    }

    protected final int[] getIntArrayArg(String key, String[] args) {
        for (String arg : args) {
            String[] ss = arg.split("=");
            if (ss.length == 2) {
                if (ss[0].equals(key)) {
                    // Values are colon-separated, for example periods=10:60 gives [10, 60].
                    ss = ss[1].split(":");
                    int[] out = new int[ss.length];
                    for (int i = 0; i < ss.length; i++) {
                        out[i] = Integer.parseInt(ss[i]);
                    }
                    return out;
                }
            }
        }
        return null;
    }

    private class Task extends TimerTask {

        /**
         * Parallel arrays: periodIDs[0] is the period setting this task's rate, and count[i] is
         * how many more runs remain before periodIDs[i] is due.
         */
        private int[] periodIDs;
        private int[] count;

        Task(int periodID) {
            periodIDs = new int[]{periodID};
            // A count of 1 makes the base period due on every run, including the first at time 0.
            count = new int[]{1};
        }

        @Override
        public void run() {
            int n = count.length;
            ArrayList<Integer> id = new ArrayList<>(n);
            for (int i = 0; i < n; i++) {
                if (--count[i] == 0) {
                    id.add(periodIDs[i]);
                    count[i] = periods[periodIDs[i]] / getPeriod();
                }
            }
            updateStatistics(id);
        }

        int getPeriod() {
            return periods[periodIDs[0]];
        }

        void add(int periodID) {
            int n = periodIDs.length;
            periodIDs = Arrays.copyOf(periodIDs, n + 1);
            periodIDs[n] = periodID;
            count = Arrays.copyOf(count, n + 1);
            int period = periods[periodID];
            // Adding a 60 second period to a 10 second task sets the count to 6. It is first due
            // on the sixth run, 50 seconds after start, then every 60 seconds.
            count[n] = period / getPeriod();
        }
    }

}
