// Stand-in for the Bonn shutter's serial controller, which can't be had here: a model of the
// one two-blade shutter of this machine, whatever port is named. Blade A covers it at first; a
// blade takes the travel time (setTravelTime) to move. The GPIO stand-in reads its blades.
package org.galvirio.ccs.drivers.bonnshutter;

import java.time.Duration;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.galvirio.ccs.drivers.commons.DriverException;

/** The Bonn shutter controller, on a serial port. */
public class BonnShutter {

    public enum OpenCloseStatus {
        CLOSED_A, CLOSED_B, OPEN, MOVING
    }

    private static final ScheduledExecutorService MOTION = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "bonn-shutter-blades");
        t.setDaemon(true);
        return t;
    });
    private static volatile long travelMillis = 200;
    /** Whether each blade is out of its closed position (all the way across the beam); a blade in motion is. */
    private static volatile boolean bladeAOut;
    private static volatile boolean bladeBOut = true;
    private static volatile boolean moving;
    /** Whether blade A opened the shutter last: blade B closes it then. */
    private static volatile boolean openedWithA;
    private String port;

    /** How long a blade takes to move in or out. */
    public static void setTravelTime(Duration travel) {
        travelMillis = travel.toMillis();
    }

    /** Whether blade A (else B) is out of its closed position: what its GPIO line reads. */
    public static boolean isBladeOut(boolean bladeA) {
        return bladeA ? bladeAOut : bladeBOut;
    }

    public void open(String port) throws DriverException {
        this.port = port;
    }

    public void close() {
        port = null;
    }

    private void check() throws DriverException {
        if (port == null) {
            throw new DriverException("The Bonn shutter is not open");
        }
    }

    public String getVersion() throws DriverException {
        check();
        return "Bonn shutter stand-in 1.0 on " + port;
    }

    public OpenCloseStatus getOpenCloseStatus() throws DriverException {
        check();
        synchronized (BonnShutter.class) {
            return moving ? OpenCloseStatus.MOVING : bladeAOut && bladeBOut ? OpenCloseStatus.OPEN
                    : bladeBOut ? OpenCloseStatus.CLOSED_A : OpenCloseStatus.CLOSED_B;
        }
    }

    /** Moves the covering blade out; refused unless closed and still. Returns once it is out. */
    public void openShutter() throws DriverException {
        await(startOpening());
    }

    /** Moves a blade in, the one that did not open it. Returns once it is in. */
    public void closeShutter() throws DriverException {
        await(startClosing());
    }

    private static void await(Future<?> move) throws DriverException {
        try {
            move.get();
        } catch (InterruptedException | ExecutionException x) {
            throw new DriverException("The shutter's move was not seen to end", x);
        }
    }

    /** The covering blade leaves its closed position at once. */
    private Future<?> startOpening() throws DriverException {
        synchronized (BonnShutter.class) {
            OpenCloseStatus s = getOpenCloseStatus();
            if (s != OpenCloseStatus.CLOSED_A && s != OpenCloseStatus.CLOSED_B) {
                throw new DriverException("Cannot open the shutter: it is " + s);
            }
            openedWithA = s == OpenCloseStatus.CLOSED_A;
            moving = true;
            bladeAOut = true;
            bladeBOut = true;
        }
        return MOTION.schedule(() -> {
            moving = false;
        }, travelMillis, TimeUnit.MILLISECONDS);
    }

    /** The closing blade reaches its closed position at the end of its travel. */
    private Future<?> startClosing() throws DriverException {
        synchronized (BonnShutter.class) {
            OpenCloseStatus s = getOpenCloseStatus();
            if (s != OpenCloseStatus.OPEN) {
                throw new DriverException("Cannot close the shutter: it is " + s);
            }
            moving = true;
        }
        return MOTION.schedule(() -> {
            synchronized (BonnShutter.class) {
                if (openedWithA) {
                    bladeBOut = false;
                } else {
                    bladeAOut = false;
                }
                moving = false;
            }
        }, travelMillis, TimeUnit.MILLISECONDS);
    }


    /** Opens, keeps open for the time, then closes; returns at once. */
    public void expose(int millis) throws DriverException {
        startOpening();
        MOTION.schedule(() -> {
            try {
                startClosing();
            } catch (DriverException x) {
                // a close refused (the shutter moved meanwhile) leaves it as it is
            }
        }, travelMillis + millis, TimeUnit.MILLISECONDS);
    }
}
