package org.galvirio.ccs.drivers.mmr;

import org.galvirio.ccs.drivers.commons.DriverException;
import org.galvirio.ccs.drivers.commons.DriverTimeoutException;
import org.galvirio.ccs.drivers.scpi.Scpi;

/**
 * MMR dew point driver.
 *
 * The connection works as follows: when port is opened,
 * settings are set, reader thread is started and data reception immediately starts.
 * A two second timeout is set, if reader thread receives a timeout it means
 * that no data was received in two seconds, w.r.t. no dew point is present
 * or device is powered off.
 *
 */
public class Mmr {
    /** Index of field A. */
    public static final int FLD_A = 0;
    /** Index of field T0. */
    public static final int FLD_T0 = 1;
    /** Index of field T1. */
    public static final int FLD_T1 = 2;
    /** Index of field P0. */
    public static final int FLD_P0 = 3;
    /** Index of field P1. */
    public static final int FLD_P1 = 4;
    /** Index of field D0. */
    public static final int FLD_D0 = 5;
    /** Index of field D1. */
    public static final int FLD_D1 = 6;
    /** Index of field I. */
    public static final int FLD_I = 7;

    /** Number of fields in a data record. */
    public static final int N_FIELDS = 8;

    /** Baud rate. */
    private static final int BAUD_RATE = 9600;
    /** Timeout for a read operation, in seconds. */
    private static final double READ_TIMEOUT = 2;
    /** Length of field units. */
    private static final int[] UNITS_LENGTH = {0, 1, 1, 2, 2, 0, 0, 3};

    /** Reader thread. */
    private Reader reader;
    /** Scpi instrument, connection with serial port. */
    private Scpi scpi = new Scpi();

    /** True if port is open. */
    private volatile boolean open;
    /** True if dew point receives power. */
    private volatile boolean powered;

    /** Listener for events. */
    private volatile Listener listener;


    /** Implements a reader thread. */
    private class Reader extends Thread {
        /** Unrecoverable exception detected by reader. */
        private Exception excp;

        @Override
        public void run() {
            while (open) {
                try {
                    String data = scpi.read();
                    // here only if data received.
                    if (!powered) {
                        // The listener is told only when the powered state changes, not on every
                        // record.
                        powered = true;
                        Listener lst = listener;
                        if (lst != null) {
                            lst.setPowered(powered);
                        }
                    }

                    sendListener(data);

                } catch (DriverTimeoutException te) {
                    // again here for timeout (i.e. data not received within the read timeout).
                    // This means that the dew point is switched off.
                    if (powered) {
                        powered = false;
                        Listener lst = listener;
                        if (lst != null) {
                            lst.setPowered(powered);
                        }
                    }

                } catch (Exception e) {
                    // unrecoverable error.
                    excp = e;
                    break;
                }
            }
            // Open is false only when close() was called, so an exception caused by closing the
            // port ends the thread without notifying the listener.
            if (!open) {
                return;
            }
            // here only if unrecoverable error.
            try {
                // Open is still true here, so close() gets past its own check; it is called to
                // reset the open and powered flags.
                close();
            } catch (DriverException ignore) {
                // just to reset open flag.
            }
            // signal listener of unrecoverable error.
            Listener lst = listener;
            if (lst != null) {
                lst.setClosed(excp);
            }
        }
    }

    /** Listener for events. */
    public interface Listener {
        /**
         * Processes data received from the dew point.
         * @param values array of values, one for each field
         */
        public void processData(double[] values);

        /**
         * Receives power information from the dew point.
         * @param powered true if dew point is powered
         */
        public void setPowered(boolean powered);

        /**
         * Receives close communication information
         * @param excp exception that caused this event
         */
        public void setClosed(Exception excp);
    }

    /**
     * Opens the connection with the dew point and initiates comunications.
     * @param type type of connection
     * @param ident identification
     * @throws DriverException in case of errors
     */
    public void open(int type, String ident) throws DriverException {
        // type 0 means no connection
        if (type == 0) {
            throw new DriverException("Invalid connection type");
        }

        // open dew point port and set timeout.
        scpi.open(type, ident, BAUD_RATE);
        // The read timeout is what makes the reader report loss of power when no record arrives
        // within two seconds.
        scpi.setTimeout(READ_TIMEOUT);

        // Must be set before starting the reader, or its loop exits at once.
        open = true;

        // start reader
        reader = new Reader();
        // Daemon, so a reader blocked on read does not keep the JVM alive.
        reader.setDaemon(true);
        reader.start();
    }

    /**
     * Closes the connection with the dew point and stops communications.
     * @throws DriverException in case of errors
     */
    public void close() throws DriverException {
        if (!open) {
            throw new DriverException("Device not open");
        }
        // The reader stops only after its pending read returns or times out.
        open = false;
        powered = false;

        scpi.close();
    }

    /**
     * Sets a listener for dew point related events.
     * @param listener the listener to notify
     */
    public void addListener(Listener listener) {
        // Only one listener is kept; a new one replaces the previous one.
        this.listener = listener;
    }
    /** Removes the listener. */
    public void removeListener() {
        listener = null;
    }

    /**
     * Parses a data record of "name=value+units" fields and passes the values to the listener.
     * @param reply the received record
     */
    private void sendListener(String reply) {
        // Without a listener the record is not parsed at all.
        Listener lst = listener;
        if (lst == null) {
            return;
        }
        String[] fields = reply.split(",");
        double[] values = new double[N_FIELDS];
        // A record with fewer than N_FIELDS fields, or a field without '=', throws here; the
        // exception ends the reader loop and closes the port.
        for (int j = 0; j < N_FIELDS; ++j) {
            String[] items = fields[j].split("=");
            // Strips the trailing unit characters for this field; with a units length of 2, a
            // value of 6 characters keeps its first 4 for parsing.
            int leng = items[1].length() - UNITS_LENGTH[j];
            values[j] = Double.valueOf(items[1].substring(0, leng));
        }
        lst.processData(values);
    }
}
