package org.galvirio.ccs.subsystems.fcs.singlefiltertest;

import java.util.concurrent.atomic.AtomicInteger;

import org.galvirio.ccs.command.annotations.Command;
import org.galvirio.ccs.commons.annotations.LookupName;

/**
 * Stand-in for the motor of the single-filter test bench's autochanger trucks, which can't be
 * had here. Told to move, it runs the trucks to standby or to standback in the travel time
 * ({@code travelMillis}, 1 s by default), then tells its listener of their arrival
 * ({@link #arrived}); {@link #off} stops it where the trucks are. It counts the moves it starts.
 */
public class SftTruckMotor {

    @LookupName
    protected String name;

    private long travelMillis = 1000;
    private volatile boolean movingToStandby;
    private volatile boolean movingToStandback;
    private volatile TruckMotorListener listener;
    private final AtomicInteger moves = new AtomicInteger();

    public void setTruckMotorListener(TruckMotorListener listener) {
        this.listener = listener;
    }

    public String moveToStandby() {
        return move(true);
    }

    public String moveToStandback() {
        return move(false);
    }

    private synchronized String move(boolean toStandby) {
        setMovingToStandby(toStandby);
        setMovingToStandback(!toStandby);
        Thread t = new Thread(() -> {
            try {
                Thread.sleep(travelMillis);
            } catch (InterruptedException x) {
                return;
            }
            synchronized (this) {
                if (toStandby ? !movingToStandby : !movingToStandback) {
                    return;
                }
                setMovingToStandby(false);
                setMovingToStandback(false);
                arrived(toStandby);
            }
            TruckMotorListener l = listener;
            if (l != null) {
                l.onTruckEvent();
            }
        }, name);
        t.setDaemon(true);
        t.start();
        return name + " is moving to " + (toStandby ? "STANDBY" : "STANDBACK");
    }

    /** The trucks arrived at standby (true) or at standback; nothing more here. */
    protected void arrived(boolean atStandby) {
    }

    public synchronized String off() {
        setMovingToStandby(false);
        setMovingToStandback(false);
        return name + " is OFF";
    }

    public boolean isMovingToStandby() {
        return movingToStandby;
    }

    /** A move starts (and is counted) when a moving flag turns on. */
    public void setMovingToStandby(boolean moving) {
        if (moving) {
            moves.incrementAndGet();
        }
        this.movingToStandby = moving;
    }

    public boolean isMovingToStandback() {
        return movingToStandback;
    }

    public void setMovingToStandback(boolean moving) {
        if (moving) {
            moves.incrementAndGet();
        }
        this.movingToStandback = moving;
    }

    @Command(type = Command.CommandType.QUERY, description = "The number of moves the motor started")
    public int getMovesCount() {
        return moves.get();
    }
}
