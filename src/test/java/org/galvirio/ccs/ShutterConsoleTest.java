/*
 * Each test boots a shutter description with a console agent and a separate bus client whose
 * status listener feeds every status into a queue. It runs typed commands through a shell, then
 * shuts all three down. next reads that queue in arrival order and skips statuses of other types,
 * so the order of next calls must follow the order in which the shutter sends its statuses. Two
 * tests work on the blade set driver directly: one reads a calibration file, and one writes a
 * calibration that the next boot of the hardware description then uses.
 */
package org.galvirio.ccs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.galvirio.ccs.bus.MessagingFactory;
import org.galvirio.ccs.bus.Status;
import org.galvirio.ccs.bus.StatusListener;
import org.galvirio.ccs.bus.data.AgentInfo;
import org.galvirio.ccs.messaging.CcsTestCaseTemplate;
import org.galvirio.ccs.shell.JLineShell;
import org.galvirio.ccs.subsystems.shutter.driver.BladeSetDrvr;
import org.galvirio.ccs.subsystems.shutter.interfaces.HallTransition;
import org.galvirio.ccs.subsystems.shutter.interfaces.MovementHistory;
import org.galvirio.ccs.subsystems.shutter.status.MovementStatus;
import org.galvirio.ccs.subsystems.shutter.status.TakeImageStatus;
import org.junit.jupiter.api.Test;

/**
 * The shutter's commands typed at the console, on the simulated blade sets and on the blade set
 * drivers over the controller and I/O card stand-ins, with the old-bus statuses they send.
 */
public class ShutterConsoleTest extends CcsTestCaseTemplate {

    private final BlockingQueue<Status> statuses = new LinkedBlockingQueue<>();

    /**
     * Polls in 100 ms steps for up to 15 s and discards every status that isn't of the wanted
     * type, so it returns the first match after whatever earlier calls consumed. An empty poll
     * gives null, which fails isInstance and is skipped as well. Throws an AssertionError naming
     * the type when none arrives in time.
     */
    private <T> T next(Class<T> type) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; ) {
            Status s = statuses.poll(100, TimeUnit.MILLISECONDS);
            if (type.isInstance(s)) {
                return type.cast(s);
            }
        }
        throw new AssertionError("No " + type.getSimpleName());
    }

    /**
     * The listener is added before the shutter starts, so statuses sent during its start are
     * queued too. Shutdown runs in reverse order in finally, even when the command fails.
     */
    private void run(String description, Command command) throws Exception {
        Agent console = new Agent("shutter-console", AgentInfo.AgentType.CONSOLE);
        console.startAgent();
        MessagingFactory client = MessagingFactory.getInstance().forSubsystem("shutter-listener");
        client.addStatusListener((StatusListener) s -> statuses.add((Status) s));
        Subsystem shutter = BootUtils.getSubsystemFromFile(description);
        shutter.startAgent();
        try {
            command.run(new JLineShell(new Main.BusCommandSet(console), ""));
        } finally {
            shutter.shutdownAgent();
            client.shutdownBusAccess();
            console.shutdownAgent();
        }
    }

    /**
     * Takes the shell like a consumer but may throw checked exceptions, such as the
     * InterruptedException from next.
     */
    private interface Command {
        void run(JLineShell shell) throws Exception;
    }

    @Test
    public void exposureOpensOneBladeSetAndClosesTheOtherAfterTheExposureTime() throws Exception {
        run("Shutter", shell -> {
            assertEquals("OK", shell.execute("shutter/shutter setMoveTimeSeconds 0.5"));
            // Wall-clock time before the command; the closing start time is scaled by 1e-6 to
            // compare with it, so that start time is counted in nanoseconds.
            long sent = System.currentTimeMillis();
            assertEquals("OK", shell.execute("shutter/shutter takeExposure 1.0"));
            TakeImageStatus take = next(TakeImageStatus.class);
            assertEquals(1, take.getFirstBladeSetIndex());
            assertEquals(1.0f, take.getExposureTime());
            MovementHistory opening = next(MovementStatus.class).getHistory();
            MovementHistory closing = next(MovementStatus.class).getHistory();
            assertEquals(1, opening.getBladeSetIndex());
            assertEquals(0, closing.getBladeSetIndex());
            // With an exposure of 1.0 s, a closing start at sent plus 1,200 ms gives 1.2 s, inside
            // the window of 0.99 to 1.8 s.
            double closedAfter = (closing.getStartTime() * 1e-6 - sent) / 1000;
            assertTrue(closedAfter >= 0.99 && closedAfter < 1.8, "closing started " + closedAfter + " s after the command");
            for (MovementHistory h : new MovementHistory[]{opening, closing}) {
                List<Float> crossed = new ArrayList<>();
                for (HallTransition t : h.getHallTransitions()) {
                    crossed.add(t.getPosition());
                }
                // Each movement crosses 72 Hall sensor positions. Blade set 1 crosses them from
                // high to low and blade set 0 from low to high, shown by comparing the first and
                // last crossings.
                assertEquals(72, crossed.size());
                assertTrue(h.getBladeSetIndex() == 1 ? crossed.get(0) > crossed.get(71) : crossed.get(0) < crossed.get(71), crossed.toString());
            }
            assertEquals("1.0", shell.execute("shutter/shutter getBladeSetPosition 0"));
            assertEquals("0.0", shell.execute("shutter/shutter getBladeSetPosition 1"));
        });
    }

    @Test
    public void exposureOnTheDriversStartsFromTheShutterClosedBeforeARestart() throws Exception {
        // The first boot only closes the shutter and shuts down. The second boot starts from that
        // closed state, so the exposure there opens blade set 0 first, unlike blade set 1 with the
        // Shutter description above.
        run("ShutterHardware", shell -> assertEquals("OK", shell.execute("shutter-hardware/shutter closeShutter")));
        run("ShutterHardware", shell -> {
            assertEquals("OK", shell.execute("shutter-hardware/shutter setMoveTimeSeconds 0.5"));
            assertEquals("OK", shell.execute("shutter-hardware/shutter takeExposure 0.6"));
            assertEquals(0, next(TakeImageStatus.class).getFirstBladeSetIndex());
            assertEquals(0, next(MovementStatus.class).getHistory().getBladeSetIndex());
            assertEquals(1, next(MovementStatus.class).getHistory().getBladeSetIndex());
            assertEquals(0.0, Double.parseDouble(shell.execute("shutter-hardware/shutter getBladeSetPosition 0")), 1e-4);
            assertEquals(1.0, Double.parseDouble(shell.execute("shutter-hardware/shutter getBladeSetPosition 1")), 1e-4);
        });
    }

    @Test
    public void calibrationFileWithoutAFinalNewlineKeepsItsPoints() throws Exception {
        Path file = Files.createTempFile("calib", ".txt");
        // The second line has no trailing newline, and both points must still be counted.
        Files.writeString(file, "+ 1 1 O 10.00\n- 2 3 C 20.00");
        assertEquals(2, new BladeSetDrvr().getConfig().readCalibration(file.toString()));
    }

    @Test
    public void moveDrivesTheControllerAxisThroughItsHallSensorsWithTheirCalibration() throws Exception {
        BladeSetDrvr calibrating = new BladeSetDrvr();
        calibrating.setIndex(0);
        // The calibration is built for 760 and 1, must report status 0, and is written before the
        // hardware description boots. The movement below is then checked against it through
        // crossings near 10 and 750 and a final position near 760.
        calibrating.getConfig().setCalibration(calibrating.calibNew(760, 1));
        assertEquals(0, calibrating.getConfig().getCalibration().getStatus());
        calibrating.getConfig().writeCalibration();
        run("ShutterHardware", shell -> {
            assertEquals("OK", shell.execute("shutter-hardware/shutter moveToPosition 0 1.0 0.5"));
            assertEquals(1.0, Double.parseDouble(shell.execute("shutter-hardware/shutter getBladeSetPosition 0")), 1e-4);
            assertEquals(0.0, Double.parseDouble(shell.execute("shutter-hardware/shutter getBladeSetPosition 1")), 1e-4);
            MovementHistory h = next(MovementStatus.class).getHistory();
            assertEquals(0, h.getStatus());
            assertEquals(760, h.getMovementProfile().get(h.getMovementProfile().size() - 1).getPosition(), 0.1);
            assertEquals(72, h.getHallTransitions().size());
            // The first crossing must lie at 10 and the last at 750, each within 2, on a profile
            // ending at 760 within 0.1.
            assertEquals(10, h.getHallTransitions().get(0).getPosition(), 2);
            assertEquals(750, h.getHallTransitions().get(71).getPosition(), 2);
        });
    }
}
