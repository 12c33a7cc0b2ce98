/*
 * Bridges a WattsUp power meter to a DAQ node over TCP, streaming power and voltage as fixed
 * 12-byte messages. Three timers run independently: two retry every ten seconds to open the meter
 * or the socket if not already open, and one sends the latest readings each second. Meter
 * callbacks update the shared power and volts fields, where -1 means no meter and 0 means just
 * opened or powered off. A failed write nulls the socket so the reconnect timer opens a new one.
 */
package org.galvirio.ccs.subsystem.refrig;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Timer;
import java.util.TimerTask;

import org.galvirio.ccs.drivers.wattsup.WattsUp;
import org.galvirio.ccs.utilities.conv.Convert;

public class RefrigPower implements WattsUp.Listener {

    //  Constants    
    static final int POWER_PORT = 7070;
    /**
     * Written as the first four bytes of every message.
     */
    static final int POWER_ID = 13572468;
    private final int UPDATE_PERIOD = 1; // in seconds, period for sending data
    private final int CHECK_OPEN_PERIOD = 10;  // seconds
    private static final PrintStream out = System.out;

    // variables
    private OutputStream netOut = null;
    private WattsUp wtu;
    private String daqNode;
    private float power = -1;
    private float volts = -1;
    private boolean meterOpen = false;

    private class OpenMeter extends TimerTask {

        @Override
        public void run() {
            // meterOpen is cleared only by setClosed, so an open meter is never reopened by this
            // periodic task.
            if (meterOpen) {
                return;
            }
            try {
                out.println("Attempting meter connection");
                wtu.open();
                power = 0;
                volts = 0;
                out.println("Connected to WattsUp meter");
                meterOpen = true;
            } catch (RuntimeException e) {
                out.println("Cannot open meter (runtime): " + e);
            } catch (Exception e) {
                out.println("Cannot open meter (excptn): " + e);
            } catch (Error e) {
                out.println("Cannot open meter (error): " + e);
            }
        }
    }

    private class OpenNet extends TimerTask {

        @Override
        public void run() {
            // closeNet resets netOut to null after a failed write, which lets this task reconnect
            // on its next run.
            if (netOut != null) {
                return;
            }
            try {
                netOut = new Socket(daqNode, POWER_PORT).getOutputStream();
                out.println("Connected to DAQ node (" + daqNode + ")");
            } catch (UnknownHostException e) {
                out.println(e);
            } catch (Exception e) {
                // do nothing
            }
        }
    }

    private class SendPower extends TimerTask {

        @Override
        public void run() {
            sendData();
        }
    }

    public static void main(String[] args) {
        if (args.length < 1) {
            out.println("No DAQ IP address supplied");
            System.exit(0);
        }

        new RefrigPower().run(args[0]);
        System.exit(0);
    }

    private void run(String node) {
        wtu = new WattsUp();
        wtu.addListener(this);
        daqNode = node;

        new Timer().schedule(new OpenMeter(), 0, CHECK_OPEN_PERIOD * 1000);
        new Timer().schedule(new OpenNet(), 0, CHECK_OPEN_PERIOD * 1000);
        new Timer().schedule(new SendPower(), 0, UPDATE_PERIOD * 1000);

        // main calls System.exit as soon as run returns, which would stop the timer threads, so
        // this sleep keeps them alive.
        try {
            Thread.sleep(Long.MAX_VALUE);
        } catch (InterruptedException e) {
            // do nothing
        }
    }

    public void setPowered(boolean on) {
        if (on) {
            try {
                // Runs on every power-on report; a failure is only printed and not retried.
                wtu.setLoggedFields(3);
                wtu.setExternalLogging(1);
            } catch (Exception e) {
                out.println("Cannot configure WattsUp meter: " + e);
            }
        } else {
            // Sends zeros at once instead of waiting up to a second for the periodic send.
            volts = 0;
            power = 0;
            sendData();
        }
    }

    public void setClosed() {
        out.println("Disconnected from WattsUp meter");
        // The -1 readings go out before meterOpen is cleared, after which OpenMeter retries the
        // meter.
        volts = -1;
        power = -1;
        sendData();
        meterOpen = false;

    }

    public void processData(float[] data) {
        // Needs at least two values, or an ArrayIndexOutOfBoundsException is thrown.
        power = data[0];
        volts = data[1];
    }

    /**
     * Synchronized because the timer thread and meter callbacks both call it; bytes 0-3 hold
     * POWER_ID, 4-7 power and 8-11 volts.
     */
    private synchronized void sendData() {
        if (netOut != null) {
            // Then we are ready to send some data
            byte[] mesg = new byte[3 * 4];
            Convert.intToBytes(POWER_ID, mesg, 0);
            Convert.floatToBytes(power, mesg, 4);
            Convert.floatToBytes(volts, mesg, 8);
            try {
                netOut.write(mesg);
            } catch (IOException e) {
                out.println("Lost connection to DAQ node");
                closeNet();
            }
        }
    }

    private void closeNet() {
        try {
            // A close error is ignored, since only the null assignment below matters for
            // reconnecting.
            netOut.close();
        } catch (IOException e) {
            //NOP
        }
        netOut = null;
    }

}
