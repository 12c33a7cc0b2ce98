// Stand-in for the driver of the WattsUp power meter (no meter here): a meter whose reading, the
// power and voltage held in its state, is sent to its listeners at the external logging
// interval once it is opened. Listeners of the older driver (DataListener) get the same readings.
package org.galvirio.ccs.drivers.wattsup;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

public class WattsUp {

    /** Told when the meter is powered, when it is closed, and of each logged reading. */
    public interface Listener {

        void setPowered(boolean on);

        void setClosed();

        /** A reading: the logged fields, power (W) first, then voltage (V). */
        void processData(float[] data);
    }

    /** Told of each logged reading (the older driver's listener). */
    public interface DataListener {

        void process(float[] data);
    }

    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    private volatile float watts = 100f, volts = 120f;
    private int loggedFields;
    private Timer logger;
    private boolean open;

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public void addDataListener(DataListener listener) {
        addListener(new Listener() {
            @Override
            public void setPowered(boolean on) {
            }

            @Override
            public void setClosed() {
            }

            @Override
            public void processData(float[] data) {
                listener.process(data);
            }
        });
    }

    /** Opens the meter on that node (null: this machine) and serial number; there is one meter. */
    public void open(String node, int port, String serial) {
        open();
    }

    /** Restarts the meter: it is powered again. */
    public synchronized void restart() {
        open();
    }

    /** Opens the meter, which is then powered. */
    public synchronized void open() {
        open = true;
        for (Listener l : listeners) {
            l.setPowered(true);
        }
    }

    /** Selects the fields logged (a bit mask, 1 power, 2 voltage). */
    public synchronized void setLoggedFields(int fields) {
        loggedFields = fields;
    }

    /** Starts logging a reading every interval seconds (0 stops it). */
    public synchronized void setExternalLogging(int interval) {
        if (!open) {
            throw new IllegalStateException("Meter not open");
        }
        if (logger != null) {
            logger.cancel();
            logger = null;
        }
        if (interval > 0) {
            logger = new Timer("wattsup-logging", true);
            logger.schedule(new TimerTask() {
                @Override
                public void run() {
                    float[] data = {(loggedFields & 1) != 0 ? watts : 0f, (loggedFields & 2) != 0 ? volts : 0f};
                    for (Listener l : listeners) {
                        l.processData(data);
                    }
                }
            }, interval * 1000L, interval * 1000L);
        }
    }

    /** Sets what the meter reads (the load on it). */
    public void setReading(float watts, float volts) {
        this.watts = watts;
        this.volts = volts;
    }
}
