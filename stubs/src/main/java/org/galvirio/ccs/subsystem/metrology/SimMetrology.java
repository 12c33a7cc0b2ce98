// Stand-in for the metrology agent (no gantry or displacement sensors here): the gantry
// (Positioner) moves in a straight line toward its target at its set speed, and the two heads of
// the displacement sensor (Measurer) both read the gantry's height z over a flat target at z = 0.
// Scans move the gantry over their points and write what the heads read there.
package org.galvirio.ccs.subsystem.metrology;

import java.io.IOException;
import java.io.PrintWriter;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.galvirio.ccs.Subsystem;
import org.galvirio.ccs.bus.data.AgentInfo;
import org.galvirio.ccs.bus.data.KeyValueData;
import org.galvirio.ccs.command.annotations.Command;
import org.galvirio.ccs.commons.annotations.ConfigurationParameter;
import org.galvirio.ccs.commons.annotations.LookupField;
import org.galvirio.ccs.framework.AgentPeriodicTask;
import org.galvirio.ccs.framework.HasLifecycle;
import org.galvirio.ccs.subsystem.metrology.data.MetrologyAgentProperties;
import org.galvirio.ccs.subsystem.metrology.data.MetrologyConfig;
import org.galvirio.ccs.subsystem.metrology.data.MetrologyState;

/**
 * The metrology agent: it publishes its {@link MetrologyState} under the key
 * {@code MetrologyState} every second. A scan or a run of repeated readings goes on in the
 * background (operating state SCANNING) until it ends or {@code abortMotion}.
 */
public class SimMetrology extends Subsystem implements HasLifecycle {

    @LookupField(strategy = LookupField.Strategy.CHILDREN)
    private Positioner positioner;
    @LookupField(strategy = LookupField.Strategy.CHILDREN)
    private Measurer measurer;

    private volatile int cfgState, dispMode;
    private volatile Thread job;
    private volatile String lastScanFile;

    /** The gantry: its position (mm), its target, its speed, its scan grid and point list. */
    public static class Positioner {

        @ConfigurationParameter(category = "Motion", units = "mm/s", description = "Speed of the moves")
        private volatile double speed = 5;
        @ConfigurationParameter(category = "Scan", units = "mm") private volatile double startx;
        @ConfigurationParameter(category = "Scan", units = "mm") private volatile double stopx = 10;
        @ConfigurationParameter(category = "Scan", units = "mm") private volatile double dx = 5;
        @ConfigurationParameter(category = "Scan", units = "mm") private volatile double starty;
        @ConfigurationParameter(category = "Scan", units = "mm") private volatile double stopy = 10;
        @ConfigurationParameter(category = "Scan", units = "mm") private volatile double dy = 5;
        @ConfigurationParameter(category = "PointSet", units = "mm", maxLength = 150, description = "X of the points of the point list")
        private volatile double[] pointsX = {};
        @ConfigurationParameter(category = "PointSet", units = "mm", maxLength = 150, description = "Y of the points of the point list")
        private volatile double[] pointsY = {};

        private double[] from = new double[3], to = new double[3];
        private long startMillis;

        /** The position now, on the way from the last start point to the target. */
        synchronized double[] position() {
            double dist = distance(from, to), done = speed * (System.currentTimeMillis() - startMillis) / 1000;
            double[] p = to.clone();
            for (int a = 0; done < dist && a < 3; a++) {
                p[a] = from[a] + (to[a] - from[a]) * done / dist;
            }
            return p;
        }

        private static double distance(double[] a, double[] b) {
            return Math.sqrt((a[0] - b[0]) * (a[0] - b[0]) + (a[1] - b[1]) * (a[1] - b[1]) + (a[2] - b[2]) * (a[2] - b[2]));
        }

        synchronized void moveTo(double[] target) {
            from = position();
            to = target;
            startMillis = System.currentTimeMillis();
        }

        synchronized void moveAxis(int axis, double value) {
            double[] t = to.clone();
            t[axis] = value;
            moveTo(t);
        }

        synchronized void moveBy(int axis, double step) {
            moveAxis(axis, to[axis] + step);
        }

        synchronized void moveTo(double x, double y) {
            moveTo(new double[]{x, y, to[2]});
        }

        /** Waits until the gantry is at its target. */
        void awaitArrival() throws InterruptedException {
            for (double left; (left = remaining()) > 0;) {
                Thread.sleep(Math.max(1, (long) (1000 * left / speed)));
            }
        }

        private synchronized double remaining() {
            return distance(position(), to);
        }

        synchronized void stop() {
            moveTo(position());
        }

        @Command(description = "Move X to a position (mm)")
        public void moveAbs_x(double x) {
            moveAxis(0, x);
        }

        @Command(description = "Move Y to a position (mm)")
        public void moveAbs_y(double y) {
            moveAxis(1, y);
        }

        @Command(description = "Move Z to a position (mm)")
        public void moveAbs_z(double z) {
            moveAxis(2, z);
        }

        @Command(description = "Move X by a step (mm)")
        public void moveInc_x(double step) {
            moveBy(0, step);
        }

        @Command(description = "Move Y by a step (mm)")
        public void moveInc_y(double step) {
            moveBy(1, step);
        }

        @Command(description = "Move Z by a step (mm)")
        public void moveInc_z(double step) {
            moveBy(2, step);
        }

        @Command(description = "Move to the origin")
        public void goHome() {
            moveTo(new double[3]);
        }

        @Command(description = "Set the speed of the moves (mm/s)")
        public synchronized void setSpeed(double speed) {
            moveTo(to);
            this.speed = speed;
        }

        @Command(description = "Acknowledge the axes' faults (the stand-in has none)")
        public void reset() {
        }

        @Command(description = "Enable the axes (the stand-in's are always enabled)")
        public void enableAxes() {
        }
    }

    /** The displacement sensor: its laser, the samples averaged and its surface mode. */
    public static class Measurer {

        @ConfigurationParameter(category = "Sensor", description = "Samples averaged per reading")
        private volatile int cycles = 1;
        /**
         * Stored and published, but read ignores it: the heads give the same height whatever the
         * surface mode, and setmeasmode accepts any int.
         */
        @ConfigurationParameter(category = "Sensor", description = "Surface mode (0 to 4)")
        private volatile int measmode;
        private volatile boolean laserOn = true;

        /** The two heads' readings at height z, NaN while the laser is off. */
        double[] read(double z) {
            // Both heads give the same z here, so while the laser is on, DisplacementDiff always
            // yields 0. The two averaging cases and each single-head mode give z itself: at z =
            // 2.5, every one of those gives 2.5.
            return laserOn ? new double[]{z, z} : new double[]{Double.NaN, Double.NaN};
        }

        @Command(description = "Switch the laser on or off")
        public void laser(boolean on) {
            laserOn = on;
        }

        @Command(description = "Set the number of samples averaged")
        public void setcycles(int cycles) {
            this.cycles = cycles;
        }

        @Command(description = "Set the surface mode")
        public void setmeasmode(int mode) {
            measmode = mode;
        }
    }

    public SimMetrology(String name) {
        super(name, AgentInfo.AgentType.WORKER);
    }

    @Override
    public void build() {
        getAgentPeriodicTaskService().scheduleAgentPeriodicTask(
                new AgentPeriodicTask("metrology-publish", this::publish).withPeriod(Duration.ofMillis(1000)));
    }

    @Override
    public void postInit() {
        setAgentProperty(MetrologyAgentProperties.METROLOGY_TYPE_AGENT_PROPERTY, getClass().getCanonicalName());
    }

    private void publish() {
        double[] p = positioner.position(), d = measurer.read(p[2]);
        int oper = (job != null ? MetrologyConfig.operating_states.SCANNING : MetrologyConfig.operating_states.IDLE).ordinal();
        publishSubsystemDataOnStatusBus(new KeyValueData("MetrologyState", new MetrologyState(cfgState, oper,
                p[0], p[1], p[2], d[0], d[1], measurer.cycles, measurer.measmode, positioner.speed)));
    }

    /** What the displacement summing mode makes of the two heads' readings. */
    private double displacement(double[] d) {
        switch (MetrologyConfig.Displacement_Summing_Modes.values()[dispMode]) {
            case DisplacementHead1Only:
                return d[0];
            case DisplacementHead2Only:
                return d[1];
            case DisplacementDiff:
                return d[0] - d[1];
            default:
                return (d[0] + d[1]) / 2;
        }
    }

    /** A job writing to a file, run in the background; refused while another one runs. */
    private interface FileJob {
        void run(PrintWriter out) throws InterruptedException;
    }

    private synchronized void startJob(String fileName, FileJob work) throws IOException {
        if (job != null) {
            throw new IllegalStateException("A scan is already running");
        }
        PrintWriter out = new PrintWriter(fileName);
        job = new Thread(() -> {
            try (out) {
                work.run(out);
            } catch (InterruptedException x) {
                getLogger().info("Metrology job aborted: " + fileName);
            } finally {
                job = null;
            }
        }, "metrology-job");
        job.start();
    }

    private void scan(String fileName, List<double[]> points) throws IOException {
        lastScanFile = fileName;
        startJob(fileName, out -> {
            out.println("x,y,z,displacement1,displacement2,displacement");
            for (double[] xy : points) {
                positioner.moveTo(xy[0], xy[1]);
                positioner.awaitArrival();
                // Each row holds the gantry's own computed height over the flat target, so z and
                // both head readings are equal on every line while the laser is on.
                double[] p = positioner.position(), d = measurer.read(p[2]);
                out.format("%.4f,%.4f,%.4f,%.4f,%.4f,%.4f%n", p[0], p[1], p[2], d[0], d[1], displacement(d));
            }
        });
    }

    /** The points of the scan grid, row by row. */
    private List<double[]> grid() {
        Positioner g = positioner;
        List<double[]> points = new ArrayList<>();
        for (double y = g.starty; y <= g.stopy + 1e-9; y += Math.max(g.dy, 1e-3)) {
            for (double x = g.startx; x <= g.stopx + 1e-9; x += Math.max(g.dx, 1e-3)) {
                points.add(new double[]{x, y});
            }
        }
        return points;
    }

    @Command(description = "Step scan of the grid, stopping at each point; writes the file given")
    public void scanfl(String fileName) throws IOException {
        scan(fileName, grid());
    }

    @Command(description = "Scan of the grid without stopping (the stand-in stops all the same)")
    public void noStepScan(String fileName) throws IOException {
        scan(fileName, grid());
    }

    @Command(description = "Scan of the point list; writes the file given")
    public void scanPL(String fileName) throws IOException {
        List<double[]> points = new ArrayList<>();
        for (int i = 0; i < Math.min(positioner.pointsX.length, positioner.pointsY.length); i++) {
            points.add(new double[]{positioner.pointsX[i], positioner.pointsY[i]});
        }
        scan(fileName, points);
    }

    @Command(description = "Take readings at the present position, n times, every period seconds, into a file")
    public void doreps(String fileName, int n, double period) throws IOException {
        startJob(fileName, out -> {
            for (int i = 0; i < n; i++) {
                if (i > 0) {
                    Thread.sleep((long) (1000 * period));
                }
                // The readings depend only on the gantry's height, so repeated readings at a still
                // position are all the same.
                double[] d = measurer.read(positioner.position()[2]);
                out.format("%d,%.4f,%.4f%n", System.currentTimeMillis(), d[0], d[1]);
            }
        });
    }

    @Command(description = "The file of the last scan")
    public String plotscan() {
        return lastScanFile;
    }

    @Command(description = "Stop the motion and the scan in progress")
    public void abortMotion() {
        Thread t = job;
        if (t != null) {
            t.interrupt();
        }
        positioner.stop();
    }

    @Command(type = Command.CommandType.QUERY, description = "The displacement summing mode (ordinal)")
    public int getDisp_mode() {
        return dispMode;
    }

    @Command(description = "Set the displacement summing mode (ordinal)")
    public void setDisp_mode(String mode) {
        dispMode = MetrologyConfig.Displacement_Summing_Modes.values()[Integer.parseInt(mode.trim())].ordinal();
    }

    @Command(description = "Set the configuration state (ordinal)")
    public void setCfgState(int state) {
        cfgState = MetrologyConfig.configuration_states.values()[state].ordinal();
    }
}
