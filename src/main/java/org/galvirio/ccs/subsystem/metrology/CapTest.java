/*
 * Interactive console program that finds the AD7747 evaluation boards reachable over USB,
 * configures each one, and then runs capacitance acquisitions and monitoring from typed commands.
 * The main thread reads commands and dispatches them through TopCmnd to the proc methods.
 * Acquisition itself runs on one DaqThread per board. Each thread waits on its own start queue,
 * reads the channel named in the shared daqChan and daqNSamp fields, computes statistics and
 * reports its index on doneQueue. A timer task prints live readings while a cycle is active, and
 * two console threads watch for a key press to end monitoring or to accept stop and comment
 * commands during repeated cycles; each cycle's results are appended to a time-stamped log file.
 */
package org.galvirio.ccs.subsystem.metrology;

import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.usb.UsbException;

import jline.console.ConsoleReader;

import org.galvirio.ccs.drivers.ad.Ad7747Eval;
import org.galvirio.ccs.utilities.sa.CmndProcess;
import org.galvirio.ccs.utilities.sa.CmndProcess.CmndDisp;
import org.galvirio.ccs.utilities.sa.CmndProcess.Command;
import org.galvirio.ccs.utilities.sa.CmndProcess.Lookup;

/**
 * Holds the whole program state; main builds one instance, and its fields are shared between the
 * command thread, the per-board DaqThreads, the console threads and the monitor timer.
 */
public class CapTest {

    // Channels and options
    //
    private static final int
            CHAN_CAP = 0,
            CHAN_TEMP = 1,
            CHAN_VOLT = 2,
            CHAN_VDD = 3,
            MONITOR_PERIOD = 500;

    /**
     * Codes returned by selNames for the keywords none and all; procSelect recognises them only in
     * the first select argument.
     */
    private static final int
            SEL_NONE = 256,
            SEL_ALL = 257;

    /**
     * Codes returned by sepNames; procSeparate turns SEP_ON into sepDaq true and any other code
     * into false.
     */
    private static final int
            SEP_ON = 1,
            SEP_OFF = 0;

    /**
     * Bit flags for doShow, one per parameter, so a single call can print any combination;
     * procShow passes -1, which has every bit set, to print them all.
     */
    private static final int
            SHOW_SAMPLE = 1,
            SHOW_RATE = 2,
            SHOW_SELECT = 4,
            SHOW_SEPARATE = 8,
            SHOW_PAUSE = 16,
            SHOW_CYCLE = 32;
    
    /**
     * Stem of the log file name used until a log command supplies another; logEvent appends a time
     * stamp and .dat.
     */
    private static final String DEFAULT_NAME = "Captest";

    /**
     * Rate numeric encoding
     */
    private static final Lookup rateNames = new Lookup(8);
    static {
        // Maps each rate name, in Hz as the rate help shows, to the code passed to setCapConvRate;
        // the codes run from 0 for 45.5 to 7 for 4.6.
        rateNames.add("45.5", 0);
        rateNames.add("41.9", 1);
        rateNames.add("25.0", 2);
        rateNames.add("13.2", 3);
        rateNames.add("8.1", 4);
        rateNames.add("6.5", 5);
        rateNames.add("5.5", 6);
        rateNames.add("4.6", 7);
    }

    /**
     * Channel numeric encoding
     */
    private static final Lookup chanNames = new Lookup(4);
    static {
        // Maps the monitor keywords to the CHAN_ codes that DaqThread.run and procMonitor test.
        chanNames.add("capacitance", CHAN_CAP);
        chanNames.add("temperature", CHAN_TEMP);
        chanNames.add("voltage", CHAN_VOLT);
        chanNames.add("vdd", CHAN_VDD);
    }

    /**
     * Select numeric encoding
     */
    private static final Lookup selNames = new Lookup(2);
    static {
        selNames.add("all", SEL_ALL);
        selNames.add("none", SEL_NONE);
    }

    /**
     * Separate numeric encoding
     */
    private static final Lookup sepNames = new Lookup(2);
    static {
        sepNames.add("on", SEP_ON);
        sepNames.add("off", SEP_OFF);
    }

    private static final PrintStream out = System.out;

    /**
     * Parses and dispatches commands typed at the main >> prompt, through TopCmnd.
     */
    private final CmndProcess topProc = new CmndProcess();
    /**
     * Parses the commands typed at the *> prompt shown during repeated cycles, through RptCmnd.
     */
    private final CmndProcess rptProc = new CmndProcess(true);
    /**
     * Prints the latest raw value of each selected board every MONITOR_PERIOD milliseconds once
     * run has scheduled it.
     */
    private final MonitorData monData = new MonitorData();
    private final Timer monTimer = new Timer();
    private ConsoleReader reader;

    /**
     * One bit set for each board ID found, so ID 12 sets bit 12; procSelect uses it to reject
     * unknown IDs.
     */
    private int idMask;
    /**
     * Channel and sample count for the next acquisition; the doDaq methods write them before
     * starting threads, and every DaqThread reads the same values.
     */
    private int daqChan, daqNSamp;
    /**
     * Number of records written to the current log file; zero means no file is open, so the next
     * logEvent opens a new one.
     */
    private int nEvent;
    /**
     * Number of leading readings each DaqThread takes but leaves out of its statistics: 2 in
     * cycles and in separate capacitance monitoring, 0 in simultaneous monitoring.
     */
    private int nToss;
    private int nSamp = 1;
    private int rate = 7;
    private int nCycle = 1;
    /**
     * One bit per board index, not ID, for boards selected for DAQ; run starts with every board
     * selected, so 3 boards give 0b111.
     */
    private int actvMask;
    /**
     * True to acquire one board at a time with only its excitation enabled; false to acquire all
     * selected boards at once.
     */
    private boolean sepDaq = true;
    /**
     * Pause between repeated cycles, in milliseconds.
     */
    private long pause = 0;
    private ArrayList<Ad7747Eval> boards = new ArrayList<>();
    /**
     * Receives the index of each DaqThread when its pass finishes; the doDaq methods collect these
     * into a bit mask to know when every started thread is done.
     */
    private ArrayBlockingQueue<Integer> doneQueue;
    /**
     * Signalled by procGo to wake RptConsThread, and by procMonitor (the queue below) to wake
     * MonConsThread.
     */
    private ArrayBlockingQueue<Integer> rptConsQueue;
    private ArrayBlockingQueue<Integer> monConsQueue;
    private int[] id;
    private boolean debug;
    /**
     * Set while procGo is running; DaqThreads then read the chip temperature before and after
     * sampling.
     */
    private boolean runActive;
    /**
     * Set only during doCycle acquisition, enabling MonitorData's live printout.
     */
    private boolean monActive;
    /**
     * Set by a console thread on a key press; it ends the procMonitor loop and silences
     * MonitorData while the repeat prompt is shown.
     */
    private boolean stopMon;
    /**
     * Keeps procGo cycling; cleared when the cycle count is reached or when RptConsThread gets
     * stop or end of input.
     */
    private boolean repeat;
    private DaqThread[] daq;
    private String logName = DEFAULT_NAME;
    private String comment = "";
    private PrintStream logFile;

    /**
     * Acquisition worker for one board, started once in run and looping for the life of the
     * program; each startRun triggers one pass whose results stay readable through the getters
     * until the next pass.
     */
    class DaqThread extends Thread {

        private final int index;
        private final Ad7747Eval ad;
        private final ArrayBlockingQueue<Integer> startQueue;
        private double value;
        private int nvalue;
        private double mean;
        private double sigma;
        private double error;
        private double drift;
        private double temp;
        private int nexcptn;
        private Exception excptn;

        public DaqThread(int ind, Ad7747Eval adc) {
            index = ind;
            ad = adc;
            // Capacity one: while a start signal is still pending, a further offer from startRun
            // is dropped rather than queued.
            startQueue = new ArrayBlockingQueue<>(1);
        }

        /**
         * Resets the live value shown by MonitorData, so a board that has not yet read in this
         * cycle shows zero.
         */
        public void clearValue() {
            value = 0;
        }

        public int getSampleCount() {
            return nvalue;
        }

        public double getValue() {
            return value;
        }

        public double getMean() {
            return mean;
        }

        public double getSigma() {
            return sigma;
        }
        
        public double getError() {
            return error;
        }

        public double getDrift() {
            return drift;
        }

        public double getTemperature() {
            return temp;
        }

        public int getExceptionCount() {
            return nexcptn;
        }

        public Exception getException() {
            return excptn;
        }

        public void startRun() {
            startQueue.offer(0);
        }

        @Override
        public void run() {
            // Blocks until startRun, ignoring interrupts, then performs one acquisition and
            // reports completion on doneQueue.
            while (true) {
                try {
                    startQueue.take();
                } catch (InterruptedException irx) {
                    continue;
                }

                double vsum = 0, vsqsum = 0, tsum = 0, tsqsum = 0, vtsum = 0;
                double temp0 = 0;
                long millis0 = 0;
                // Exception and sample counts restart for each pass; excptn is overwritten by the
                // first exception of a pass that has any.
                nexcptn = nvalue = 0;

                // During a go run the temperature is read before and after sampling and averaged
                // into temp; monitoring passes leave temp unchanged.
                if (runActive) {
                    try {
                        temp0 = readTemperature(ad);
                    } catch (UsbException ex) {
                        if (nexcptn++ == 0) {
                            excptn = ex;
                        }
                    }
                }

                // j starts at -nToss, so the first nToss readings are taken but kept out of the
                // sums; with nToss 2 and daqNSamp 5 there are 7 reads and 5 are used.
                for (int j = -nToss; j < daqNSamp; j++) {
                    try {
                        if (daqChan == CHAN_CAP) {
                            value = ad.readCapacitance(0);
                        } else if (daqChan == CHAN_TEMP) {
                            value = ad.readTemperature(0);
                        } else if (daqChan == CHAN_VOLT) {
                            value = ad.readVoltage(2);
                        } else {
                            value = ad.readVoltage(0);
                        }
                        // Time is measured in seconds from the first kept reading, and the sums of
                        // t, t squared and v times t feed the least-squares slope below.
                        if (j >= 0) {
                            long millis = System.currentTimeMillis();
                            if (j == 0) {
                                millis0 = millis;
                            }
                            double time = (millis - millis0) / 1.0e3;
                            vsum += value;
                            vsqsum += value * value;
                            tsum += time;
                            tsqsum += time * time;
                            vtsum += value * time;
                            nvalue++;
                        }
                    } catch (UsbException ex) {
                        if (nexcptn++ == 0) {
                            excptn = ex;
                        }
                    }
                }

                if (runActive) {
                    try {
                        temp = readTemperature(ad);
                    } catch (UsbException ex) {
                        if (nexcptn++ == 0) {
                            excptn = ex;
                        }
                    }
                    // Averages the two readings; for 24.0 before and 24.4 after, temp becomes
                    // 24.2.
                    temp = 0.5 * (temp + temp0);
                }

                // Population statistics: sigma is sqrt(mean of squares minus square of mean) and
                // error is sigma/sqrt(n); for values 1, 2, 3 the mean is 2, sigma about 0.816 and
                // error about 0.471.
                if (nvalue > 0) {
                    double avg = vsum / nvalue;
                    mean = avg;
                    sigma = Math.sqrt(vsqsum / nvalue - avg * avg);
                    error = sigma / Math.sqrt(nvalue);
                } else {
                    mean = sigma = error = 0;
                }
                // Least-squares slope of value against time, in units per second; values 1, 2, 3
                // at 0, 1 and 2 s give (3*8-6*3)/(3*5-3*3) = 1. With one sample the denominator is
                // zero, so the slope is set to 0 instead.
                if (nvalue > 1) {
                    drift = (nvalue * vtsum - vsum * tsum) / (nvalue * tsqsum - tsum * tsum);
                } else {
                    drift = 0;
                }
                // Completion signal consumed by doDaq; the queue was sized to the board count in
                // run.
                doneQueue.offer(index);
            }
        }
    }

    /**
     * Timer task printing, on one overwritten line, the most recent raw value of each selected
     * board while doCycle is acquiring.
     */
    class MonitorData extends TimerTask {

        @Override
        public void run() {
            // Silent outside doCycle and while a console prompt is up, so its carriage-return
            // output does not overwrite typed input.
            if (!monActive || stopMon) {
                return;
            }
            out.print("\r");
            for (int j = 0; j < boards.size(); j++) {
                if ((actvMask & (1 << j)) != 0) {
                    out.format("%s %.5g  ", id[j], daq[j].getValue());
                }
            }
        }
    }

    /**
     * Console helper for repeated go runs: woken through rptConsQueue, it waits for a key press,
     * then shows the *> prompt and feeds the line to rptProc, repeating until repeat is cleared.
     */
    class RptConsThread extends Thread {

        @Override
        public void run() {
            while (true) {
                take(rptConsQueue);
                while (repeat) {
                    // Blocks until a key is pressed; if the run ended meanwhile, the loop
                    // condition exits without prompting.
                    awaitTerminal();
                    if (!repeat) {
                        continue;
                    }
                    // Discards the pending key so it is not read as part of the command, and
                    // silences MonitorData while the prompt is shown.
                    clearTerminal();
                    stopMon = true;
                    out.println();
                    String line = readLine("*> ");
                    // A null line or a false result from rptProc.process clears repeat, so procGo
                    // stops after its current cycle.
                    if (line == null || !rptProc.process(line)) {
                        repeat = false;
                    }
                    stopMon = false;
                }
            }
        }
    }

    /**
     * Woken by procMonitor; the first key press after that sets stopMon, ending the monitor loop,
     * and the key itself is discarded.
     */
    class MonConsThread extends Thread {

        @Override
        public void run() {
            while (true) {
                take(monConsQueue);
                awaitTerminal();
                clearTerminal();
                stopMon = true;
            }
        }
    }

    /**
     * Describes the main-prompt commands and routes each parsed command to the matching proc
     * method of the owning CapTest.
     */
    static class TopCmnd implements CmndDisp {

        private static final int
                CMD_SAMPLE = 0,
                CMD_RATE = 1,
                CMD_GO = 2,
                CMD_LOG = 3,
                CMD_DAC = 4,
                CMD_MONITOR = 5,
                CMD_LOAD = 6,
                CMD_SELECT = 7,
                CMD_SEPARATE = 8,
                CMD_CYCLE = 9,
                CMD_PAUSE = 10,
                CMD_SHOW = 11,
                NUM_CMDS = 12;

        /**
         * Help text for sample command
         */
        private static final String[] helpSample = {
            "Show or set the number of samples to be read each DAQ cycle",
            "sample [<count>]",
            "count  The number of samples to set"};

        /**
         * Help text for rate command
         */
        private static final String[] helpRate = {
            "Show or set the nominal rate at which samples are acquired",
            "rate [<value>]",
            "value  The rate to set (45.5, 41.9, 25.0, 13.2, 8.1, 6.5, 5.5 or 4.6)"};

        /**
         * Help text for select command
         */
        private static final String[] helpSelect = {
            "Show or select the boards to be used for DAQ",
            "select [<id1> | all | none] [<id2>]... [<id10>]",
            "idn  The id of a board to be used"};

        /**
         * Help text for separate command
         */
        private static final String[] helpSeparate = {
            "Show or set separate DAQ mode",
            "separate [<onoff>]",
            "onoff  If 'on', DAQ is performed separately for each board",
            "       If 'off', DAQ is performed on all selected boards simultaneously"};

        /**
         * Help text for cycle command
         */
        private static final String[] helpCycle = {
            "Set or show the number of DAQ cycles to perform",
            "cycle [<count>]",
            "count   The number of times to perform a cycle (0 = no limit)"};

        /**
         * Help text for pause command
         */
        private static final String[] helpPause = {
            "Set or show the time to pause between DAQ cycles",
            "pause [<time>]",
            "time   The time, in seconds, to pause between cycles"};

        /**
         * Help text for go command
         */
        private static final String[] helpGo = {
            "Perform one or more data acquisition cycles",
            "go [<comment>]",
            "comment  A comment to be logged at the end of each cycle"};

        /**
         * Help text for log command
         */
        private static final String[] helpLog = {
            "Close the log file, and optionally set the name for the next one",
            "log  [<name>]",
            "name  The new stem name of the log file: a time stamp is appended"};

        /**
         * Help text for show command
         */
        private static final String[] helpShow = {
            "Display the values of all the parameters",
            "show"};

        /**
         * Help text for dac command
         */
        private static final String[] helpDac = {
            "Show or set the state of the capacitance offset DACs",
            "dac <id> [<dac>] [<enab>] [<value>]",
            "id     The ID of the board to use, or -1 for all",
            "dac    The DAC to use, a or b (default is both when showing)",
            "enab   Enable the DAC if non-zero, disable it if zero",
            "value  The value to set, 0 - 63: 1 unit ~= 0.28 pF"};

        /**
         * Help text for monitor command
         */
        private static final String[] helpMonitor = {
            "Continuously monitor a sensor on each selected board",
            "monitor [<sensor>]",
            "sensor  The sensor to read: capacitance, temperature, voltage or vdd"};

        /**
         * Help text for load command
         */
        private static final String[] helpLoad = {
            "Load a board with its firmware",
            "load <board>",
            "board  The index of the board to be loaded"};

        /**
         * Command description
         */
        private static final Command cmnd = new Command(NUM_CMDS);
        static {
            // Each entry gives the name, dispatch code, help text, argument format and, where
            // present, the lookup that turns keyword arguments into codes.
            cmnd.add("sample", CMD_SAMPLE, helpSample, "i");
            cmnd.add("rate", CMD_RATE, helpRate, "k", rateNames);
            cmnd.add("select", CMD_SELECT, helpSelect, "jiiiiiii", selNames);
            cmnd.add("separate", CMD_SEPARATE, helpSeparate, "k", sepNames);
            cmnd.add("cycle", CMD_CYCLE, helpCycle, "i");
            cmnd.add("pause", CMD_PAUSE, helpPause, "f");
            cmnd.add("go", CMD_GO, helpGo, "e");
            cmnd.add("log", CMD_LOG, helpLog, "s");
            cmnd.add("show", CMD_SHOW, helpShow, "");
            cmnd.add("dac", CMD_DAC, helpDac, "Isii");
            cmnd.add("monitor", CMD_MONITOR, helpMonitor, "k", chanNames);
            cmnd.add("load", CMD_LOAD, helpLoad, "Is");
        }

        private final CapTest capt;

        public TopCmnd(CapTest ct) {
            capt = ct;
        }

        @Override
        public Command getCommand() {
            return cmnd;
        }

        @Override
        public boolean dispatch(int cmnd, int mask, Object[] obj) {
            try {
                switch (cmnd) {
                    case CMD_SAMPLE:
                        capt.procSample(mask, obj);
                        break;

                    case CMD_RATE:
                        capt.procRate(mask, obj);
                        break;

                    case CMD_GO:
                        capt.procGo(mask, obj);
                        break;

                    case CMD_LOG:
                        capt.procLog(mask, obj);
                        break;

                    case CMD_DAC:
                        capt.procDac(mask, obj);
                        break;

                    case CMD_MONITOR:
                        capt.procMonitor(mask, obj);
                        break;

                    case CMD_LOAD:
                        capt.procLoad(mask, obj);
                        break;

                    case CMD_SELECT:
                        capt.procSelect(mask, obj);
                        break;

                    case CMD_SEPARATE:
                        capt.procSeparate(mask, obj);
                        break;

                    case CMD_CYCLE:
                        capt.procCycle(mask, obj);
                        break;

                    case CMD_PAUSE:
                        capt.procPause(mask, obj);
                        break;

                    case CMD_SHOW:
                        capt.procShow(mask, obj);
                        break;

                    default:
                        out.println("Command not fully implemented");
                }
            } catch (UsbException ex) {
                out.println(ex);
            }
            return true;
        }
    }

    /**
     * Commands accepted at the *> prompt while cycles repeat.
     */
    static class RptCmnd implements CmndDisp {

        private static final int
                CMD_STOP = 0,
                CMD_COMMENT = 1,
                NUM_CMDS = 2;

        /**
         * Help text for stop command
         */
        private static final String[] helpStop = {
            "Stop repeating DAQ cycles",
            "stop"};

        /**
         * Help text for comment command
         */
        private static final String[] helpComment = {
            "Set the comment for the current DAQ cycle",
            "comment <text>",
            "text  The text of the comment"};

        /**
         * Command description
         */
        private static final Command cmnd = new Command(NUM_CMDS);
        static {
            cmnd.add("stop", CMD_STOP, helpStop, "e");
            cmnd.add("comment", CMD_COMMENT, helpComment, "e");
        }

        private final CapTest capt;

        public RptCmnd(CapTest ct) {
            capt = ct;
        }

        @Override
        public Command getCommand() {
            return cmnd;
        }

        @Override
        public boolean dispatch(int cmnd, int mask, Object[] obj) {
            switch (cmnd) {
                case CMD_STOP:
                    return false;

                case CMD_COMMENT:
                    if ((mask & 1) != 0) {
                        capt.comment = (String) obj[0];
                    }
                    break;
            }
            return true;
        }
    }

    /**
     * Constructor.
     *
     * @param nSamp Number of samples per DAQ cycle.
     * @param rate Capacitance sampling rate
     * @param debug Debug flag
     */
    public CapTest(int nSamp, int rate, boolean debug) {
        // The rate is only stored here; it reaches the boards when doCycle, procRate or separate
        // capacitance monitoring sets the conversion rate.
        this.nSamp = nSamp;
        this.rate = rate;
        this.debug = debug;

        topProc.add(new TopCmnd(this));
        rptProc.add(new RptCmnd(this));
    }

    /**
     * Main program
     *
     * @param args Command arguments
     */
    public static void main(String[] args) {
        // Integer.decode also accepts hex such as 0x10; a count of zero or less falls back to 1.
        int nSamp = (args.length >= 1) ? Integer.decode(args[0]) : 1;
        if (nSamp <= 0) {
            nSamp = 1;
        }
        // A negative code from the lookup is replaced by 0, the 45.5 Hz entry.
        int rate = (args.length >= 2) ? rateNames.encode(args[1], true) : 0;
        if (rate < 0) {
            rate = 0;
        }
        // Any third argument, whatever its value, turns debugging on.
        boolean debug = (args.length >= 3);
        
        try {
            new CapTest(nSamp, rate, debug).run();
        } catch (Exception ex) {
            out.println(ex);
        }
        // Exits explicitly because the DaqThreads, console threads and Timer thread are non-daemon
        // and loop indefinitely, which would otherwise keep the JVM running.
        System.exit(0);
    }

    /**
     * Run method
     *
     * @throws Exception Some problem arose
     */
    public void run() throws Exception {
        reader = new ConsoleReader();

        // Opens boards at index 0, 1, 2 and so on until the constructor throws UsbException, which
        // ends the search.
        for (int j = 0;; j++) {
            try {
                boards.add(new Ad7747Eval(j));
            } catch (UsbException ex) {
                break;
            }
        }

        int nBoard = boards.size();
        if (nBoard == 0) {
            out.println("No AD7747 boards found");
            return;
        }

        out.println(new StringBuilder(String.valueOf(nBoard)).append(" AD7747 board").append((nBoard == 1) ? "" : "s").append(" found").toString());
        out.format("Sample count = %s, rate = %s Hz\n", nSamp, rateNames.decode(rate));

        id = new int[nBoard];
        daq = new DaqThread[nBoard];
        // Selects every board: 3 boards give (1<<3)-1 = 7.
        actvMask = (1 << nBoard) - 1;

        // Capacity equals the board count, so each thread can offer its completion once per start.
        doneQueue = new ArrayBlockingQueue<>(nBoard);
        for (int k = 0; k < nBoard; k++) {
            Ad7747Eval ad = boards.get(k);
            // Each board is loaded and set up, and the voltage/temperature converter is enabled
            // before readBoardId, which reads a voltage input to derive the ID.
            ad.load(false);
            ad.setupStandard();
            ad.setExcEnabled(false);
            ad.setVtEnabled(true);
            id[k] = readBoardId(ad);
            ad.setConvMode(1);
            (daq[k] = new DaqThread(k, ad)).start();
        }

        out.print("Board IDs:");
        for (int k = 0; k < nBoard; k++) {
            out.format(" %s", id[k]);
            // Builds idMask from the IDs so procSelect can check them.
            idMask |= (1 << id[k]);
        }
        out.println();

        rptConsQueue = new ArrayBlockingQueue<>(1);
        monConsQueue = new ArrayBlockingQueue<>(1);

        // The console threads and timer start only after every board is set up, then sit idle
        // until a go or monitor command signals them.
        new RptConsThread().start();
        new MonConsThread().start();
        monTimer.schedule(monData, 0, MONITOR_PERIOD);

        // Command loop: ends on end of input or a console I/O error, both seen as null, or when
        // topProc.process returns false.
        for (String line; (line = readLine(">> ")) != null && topProc.process(line););
    }

    /**
     * Process sample command
     *
     * @param mask Mask of supplied arguments
     * @param obj Array of arguments
     */
    private void procSample(int mask, Object[] obj) {
        // A zero mask means no argument, so the current value is shown; a count below 1 is
        // rejected and the old count kept.
        if (mask == 0) {
            doShow(SHOW_SAMPLE);
        } else {
            int nsamp = (Integer) obj[0];
            if (nsamp > 0) {
                nSamp = nsamp;
            } else {
                out.println("Invalid sample count");
            }
        }
    }

    /**
     * Process rate command
     *
     * @param mask Mask of supplied arguments
     * @param obj Array of arguments
     * @throws UsbException USB communication failure
     */
    private void procRate(int mask, Object[] obj) throws UsbException {
        if (mask == 0) {
            doShow(SHOW_RATE);
        } else {
            // The code is sent to every board, selected or not; rateNames has already turned the
            // typed name into its code.
            rate = (Integer) obj[0];
            for (int j = 0; j < boards.size(); j++) {
                boards.get(j).setCapConvRate(rate);
            }
        }
    }

    /**
     * Process select command
     *
     * @param mask Mask of supplied arguments
     * @param obj Array of arguments
     */
    private void procSelect(int mask, Object[] obj) {
        if (mask == 0) {
            doShow(SHOW_SELECT);
        } else {
            // Builds the new selection in mint, with -1 marking an error so actvMask stays
            // unchanged. With boards whose IDs are 12 and 5 in that order, select 5 sets bit 1 and
            // gives 2, select all gives 3, and select all 5 prints Too many arguments.
            int mint = 0;
            for (int j = 0; j < 16; j++) {
                if ((mask & (1 << j)) != 0) {
                    int value = (Integer) obj[j];
                    // all and none are honoured only as the sole argument.
                    if (j == 0 && (value == SEL_ALL || value == SEL_NONE)) {
                        if ((mask & ~1) != 0) {
                            out.println("Too many arguments");
                            mint = -1;
                        } else if (value == SEL_ALL) {
                            mint = (1 << boards.size()) - 1;
                        } else {
                            mint = 0;
                        }
                        break;
                    } else if ((idMask & (1 << value)) == 0) {
                        out.println(new StringBuilder("Invalid board ID: ").append(value).toString());
                        mint = -1;
                        break;
                    }
                    mint |= 1 << getBoardIndex(value);
                }
            }
            if (mint >= 0) {
                actvMask = mint;
            }
        }
    }

    /**
     * Process separate command
     *
     * @param mask Mask of supplied arguments
     * @param obj Array of arguments
     */
    private void procSeparate(int mask, Object[] obj) {
        if (mask == 0) {
            doShow(SHOW_SEPARATE);
        } else {
            sepDaq = ((Integer) obj[0] == SEP_ON);
        }
    }

    /**
     * Process pause command
     *
     * @param mask Mask of supplied arguments
     * @param obj Array of supplied arguments
     */
    private void procPause(int mask, Object[] obj) {
        if (mask == 0) {
            doShow(SHOW_PAUSE);
        } else {
            // Seconds become milliseconds: 1.5 gives 1500, and a negative time becomes 0.
            pause = (long) (1000.0f * (float) (Float) obj[0]);
            if (pause < 0) {
                pause = 0;
            }
        }
    }

    /**
     * Process cycle command
     *
     * @param mask Mask of supplied arguments
     * @param obj Array of supplied arguments
     */
    private void procCycle(int mask, Object[] obj) {
        if (mask == 0) {
            doShow(SHOW_CYCLE);
        } else {
            // 0 means unlimited in procGo: its count check j + 1 == nCycle never matches, so
            // cycles run until stop.
            nCycle = (Integer) obj[0];
            if (nCycle < 0) {
                nCycle = 0;
            }
        }
    }

    /**
     * Process show command
     *
     * @param mask Mask of supplied arguments
     * @param obj Array of arguments
     */
    private void procShow(int mask, Object[] obj) {
        doShow(-1);
    }

    /**
     * Process go command
     *
     * @param mask Mask of supplied arguments
     * @param obj Array of arguments
     * @throws UsbException USB communication failure
     */
    private void procGo(int mask, Object[] obj) throws UsbException {
        // Without an argument the logged comment is reset to empty.
        comment = (mask != 0) ? (String) obj[0] : "";
        stopMon = false;
        runActive = true;
        // Any count other than 1, including 0, takes the repeating path, which also wakes
        // RptConsThread so stop or comment can be typed during the run.
        if (nCycle != 1) {
            repeat = true;
            rptConsQueue.offer(0);
            for (int j = 0; repeat; j++) {
                out.format("Starting cycle %s...\n", j + 1);
                doCycle();
                if (repeat && pause != 0) {
                    out.format("Pausing for %s seconds...\n", pause / 1.0e3);
                    try {
                        Thread.sleep(pause);
                    } catch (InterruptedException irx) {
                    }
                }
                // For nCycle 3, repeat clears after the cycle with j = 2, so three cycles run
                // unless stopped earlier.
                if (j + 1 == nCycle) {
                    repeat = false;
                }
            }
        } else {
            doCycle();
        }
        runActive = false;
    }

    /**
     * Process monitor command
     *
     * @param mask Mask of supplied arguments
     * @param obj Array of supplied arguments
     * @throws UsbException USB communication failure
     */
    private void procMonitor(int mask, Object[] obj) throws UsbException {
        // Monitors capacitance when no sensor is named.
        int chan = ((mask & 1) != 0) ? (Integer) obj[0] : CHAN_CAP;
        for (int j = 0; j < boards.size(); j++) {
            if ((actvMask & (1 << j)) != 0) {
                Ad7747Eval ad = boards.get(j);
                if (chan == CHAN_CAP) {
                    // In simultaneous mode every selected board is excited for the whole monitor
                    // run and uses rate code 7; in separate mode each board's excitation is
                    // switched per reading below and the configured rate is used.
                    if (!sepDaq) {
                        ad.setExcEnabled(true);
                        ad.setCapConvRate(7);
                    } else {
                        ad.setCapConvRate(rate);
                    }
                    ad.setCapEnabled(true);
                    ad.setVtEnabled(false);
                } else {
                    ad.setCapEnabled(false);
                    ad.setVtEnabled(true);
                    ad.setVtConvRate(3);
                    // Maps temperature to mode 0, voltage to 3 and vdd to 2 for the
                    // voltage/temperature converter.
                    int mode;
                    if (chan == CHAN_TEMP) {
                        mode = 0;
                    } else if (chan == CHAN_VOLT) {
                        mode = 3;
                    } else {
                        mode = 2;
                    }
                    ad.setVtMode(mode);
                }
            }
        }

        out.println(new StringBuilder("Monitoring ").append(chanNames.decode(chan)).append(".  Press any key to stop.").toString());
        stopMon = false;
        // Wakes MonConsThread, which sets stopMon on the next key press.
        monConsQueue.offer(0);

        int[] nexcpt = new int[boards.size()];
        // Each pass takes one reading per selected board and prints its mean, which for one sample
        // is the reading itself; MonitorData stays silent because monActive is false here.
        while (!stopMon) {
            // Separate capacitance mode excites one board at a time and discards 2 readings after
            // switching its excitation on; the single-board doDaq skips unselected boards.
            if (chan == CHAN_CAP && sepDaq) {
                nToss = 2;
                for (int j = 0; j < boards.size(); j++) {
                    Ad7747Eval ad = boards.get(j);
                    ad.setExcEnabled(true);
                    doDaq(chan, 1, j);
                    ad.setExcEnabled(false);
                }
            } else {
                nToss = 0;
                doDaq(chan, 1);
            }
            // Checked again after the reading so no values are printed once a key has been
            // pressed.
            if (stopMon) {
                break;
            }
            out.print("\r");
            for (int j = 0; j < boards.size(); j++) {
                if ((actvMask & (1 << j)) != 0) {
                    DaqThread acq = daq[j];
                    out.format("%s %.5g  ", id[j], acq.getMean());
                    // Exception counts from every pass are added up for the summary after the
                    // loop.
                    nexcpt[j] += acq.getExceptionCount();
                }
            }
            if (stopMon) {
                out.println();
            }
        }
        out.println();
        for (int j = 0; j < boards.size(); j++) {
            if ((actvMask & (1 << j)) != 0) {
                // Turns off the excitation left on for simultaneous capacitance monitoring.
                if (chan == CHAN_CAP && !sepDaq) {
                    boards.get(j).setExcEnabled(false);
                }
                if (nexcpt[j] != 0) {
                    out.format("Board %s had %s USB exceptions.  First was: %s\n", id[j], nexcpt[j], daq[j].getException());
                }
            }
        }
    }

    /**
     * Process log command
     *
     * @param mask Mask of supplied arguments
     * @param obj Array of arguments
     */
    private void procLog(int mask, Object[] obj) {
        // A log file is open only while nEvent is nonzero; closing it and resetting the count
        // makes the next cycle start a new file under the possibly new name.
        if ((mask & 1) != 0) {
            logName = (String) obj[0];
        }
        if (nEvent != 0) {
            logFile.close();
            nEvent = 0;
        }
    }

    /**
     * Process DAC command
     *
     * @param mask Mask of supplied arguments
     * @param obj Array of supplied arguments
     * @throws UsbException USB communication failure
     */
    private void procDac(int mask, Object[] obj) throws UsbException {
        // The first argument is a board ID or -1 for all; -2 means getBoardIndex has already
        // reported an unknown ID.
        int index = getBoardIndex((Integer) obj[0]);
        if (index == -2) {
            return;
        }

        int first = (index == -1) ? 0 : index;
        // Range of board indexes to act on: all of them for -1, otherwise just the one.
        int last = (index == -1) ? id.length : index + 1;
        // Bit mask of DACs: 1 for A, 2 for B, 3 for both, the default when only showing.
        int dacs = 3;

        if ((mask & 2) != 0) {
            String dac = (String) obj[1];
            if (dac.equalsIgnoreCase("a")) {
                dacs = 1;
            } else if (dac.equalsIgnoreCase("b")) {
                dacs = 2;
            } else {
                out.println("Invalid DAC id");
                return;
            }
        }

        // With neither enable nor value given, the chosen DACs are shown and nothing is changed.
        if ((mask & (4 | 8)) == 0) {
            for (int j = first; j < last; j++) {
                Ad7747Eval ad = boards.get(j);
                out.print(new StringBuilder("ID ").append(id[j]).append(":").toString());
                if ((dacs & 1) != 0) {
                    out.print(new StringBuilder("  DAC A: ").append(ad.isDacAEnabled() ? "En" : "Dis").append("abled, value = ").append(ad.getDacAValue()).toString());
                }
                if ((dacs & 2) != 0) {
                    out.print(new StringBuilder("  DAC B: ").append(ad.isDacBEnabled() ? "En" : "Dis").append("abled, value = ").append(ad.getDacBValue()).toString());
                }
                out.println();
            }
            return;
        }

        // Changing settings needs one named DAC, so both is rejected here.
        if (dacs == 3) {
            out.println("DAC id not specified");
            return;
        }

        for (int j = first; j < last; j++) {
            Ad7747Eval ad = boards.get(j);
            if ((mask & 4) != 0) {
                boolean enable = ((Integer) obj[2] != 0);
                if (dacs == 1) {
                    ad.setDacAEnabled(enable);
                } else {
                    ad.setDacBEnabled(enable);
                }
            }
            if ((mask & 8) != 0) {
                int value = (Integer) obj[3];
                if (dacs == 1) {
                    ad.setDacAValue(value);
                } else {
                    ad.setDacBValue(value);
                }
            }
        }
    }

    /**
     * Process load command
     *
     * @param mask Mask of supplied arguments
     * @param obj Array of arguments
     * @throws UsbException USB communication failure
     */
    private void procLoad(int mask, Object[] obj) throws UsbException {
        // The argument is an index into the boards list, not a board ID.
        int index = (Integer) obj[0];
        Ad7747Eval ad = boards.get(index);

        // Without a second argument the default firmware is loaded; otherwise the string is passed
        // to load.
        if ((mask & 2) == 0) {
            ad.load(false);
        } else {
            ad.load((String) obj[1], false);
        }

        // The standard setup and ID read are repeated after loading, as in run, so id for this
        // index holds the newly read value.
        ad.setupStandard();
        ad.setVtEnabled(true);
        id[index] = readBoardId(ad);
    }

    /**
     * Show parameters
     *
     * @param mask Mask of parameters to show
     */
    private void doShow(int mask) {
        if ((mask & SHOW_SAMPLE) != 0) {
            out.format("Sample count: %s\n", nSamp);
        }
        if ((mask & SHOW_RATE) != 0) {
            out.format("Sampling rate: %s Hz\n", rateNames.decode(rate));
        }
        // Lists selected IDs in index order, adds (all) when every board is selected, and prints
        // none for an empty mask.
        if ((mask & SHOW_SELECT) != 0) {
            out.print("Selected boards:");
            if (actvMask != 0) {
                for (int j = 0; j < boards.size(); j++) {
                    if ((actvMask & (1 << j)) != 0) {
                        out.format(" %s", id[j]);
                    }
                }
                if (actvMask == (1 << boards.size()) - 1) {
                    out.format(" (%s)", selNames.decode(SEL_ALL));
                }
                out.println();
            } else {
                out.format(" %s\n", selNames.decode(SEL_NONE));
            }
        }
        if ((mask & SHOW_SEPARATE) != 0) {
            // sepNames maps 1 to on and 0 to off, matching SEP_ON and SEP_OFF.
            out.format("Separate DAQ: %s\n", sepNames.decode(sepDaq ? 1 : 0));
        }
        if ((mask & SHOW_PAUSE) != 0) {
            out.format("Pause time: %s secs\n", pause / 1.0e3);
        }
        if ((mask & SHOW_CYCLE) != 0) {
            out.format("Cycle count: %s%s\n", nCycle, (nCycle == 0) ? " (unlimited)" : "");
        }
    }

    /**
     * Perform DAQ on all channels for a single cycle
     *
     * @throws UsbException USB commuication failure
     */
    private void doCycle() throws UsbException {
        // Clearing the raw values first makes boards not yet read show zero in the live display.
        for (int j = 0; j < boards.size(); j++) {
            daq[j].clearValue();
        }
        monActive = true;
        // Two readings are discarded after each board is reconfigured.
        nToss = 2;
        for (int j = 0; j < boards.size(); j++) {
            if ((actvMask & (1 << j)) != 0) {
                Ad7747Eval ad = boards.get(j);
                ad.setExcEnabled(true);
                ad.setCapEnabled(true);
                ad.setCapConvRate(rate);
                ad.setVtEnabled(false);
                ad.setVtConvRate(2);
                ad.setVtMode(0);
                // Separate mode acquires this board now and switches its excitation off, so only
                // one board is excited at a time; simultaneous mode leaves excitation on for all
                // and acquires them together after the loop.
                if (sepDaq) {
                    doDaq(CHAN_CAP, nSamp, j);
                    ad.setExcEnabled(false);
                }
            }
        }
        if (!sepDaq) {
            doDaq(CHAN_CAP, nSamp);
        }
        monActive = false;
        out.println();
        // Logged before the summary is printed; the log covers every board, while the printed
        // lines cover only selected ones.
        logEvent();

        for (int j = 0; j < boards.size(); j++) {
            if ((actvMask & (1 << j)) != 0) {
                DaqThread acq = daq[j];
                if (!sepDaq) {
                    boards.get(j).setExcEnabled(false);
                }
                // A board whose reads all failed shows dashes instead of statistics.
                if (acq.getSampleCount() != 0) {
                    out.format("   %s %.6g %.6g", id[j], acq.getMean(), acq.getSigma());
                } else {
                    out.format("   %s --------- -----------", id[j]);
                }
            }
        }
        out.println();

        for (int j = 0; j < boards.size(); j++) {
            if ((actvMask & (1 << j)) != 0) {
                DaqThread acq = daq[j];
                if (acq.getExceptionCount() != 0) {
                    out.format("Board %s had %s USB exceptions.  First was: %s\n", id[j], acq.getExceptionCount(), acq.getException());
                }
            }
        }
    }

    /**
     * Perform specified DAQ and wait for completion on just one board
     *
     * @param chan Channel
     * @param nSamp Number of samples
     * @param index Board index
     */
    private void doDaq(int chan, int nSamp, int index) {
        // Unselected boards are not acquired.
        if ((actvMask & (1 << index)) == 0) {
            return;
        }
        // These shared fields must be set before startRun so the thread reads this request.
        daqChan = chan;
        daqNSamp = nSamp;
        daq[index].startRun();
        // Waits until this board's index arrives; a 10 s poll timeout just loops again, so the
        // wait has no overall limit.
        for (int done = 0; done != (1 << index);) {
            try {
                Integer ind = doneQueue.poll(10L, TimeUnit.SECONDS);
                if (ind != null) {
                    done |= 1 << ind;
                }
            } catch (InterruptedException irx) {
            }
        }
    }

    /**
     * Perform specified DAQ and wait for completion on multiple boards
     *
     * @param chan Channel
     * @param nSamp Number of samples
     */
    private void doDaq(int chan, int nSamp) {
        // Starts every selected thread, then waits until the bits collected from doneQueue equal
        // actvMask, polling in 10 s steps without an overall limit.
        daqChan = chan;
        daqNSamp = nSamp;
        for (int j = 0; j < boards.size(); j++) {
            if ((actvMask & (1 << j)) != 0) {
                daq[j].startRun();
            }
        }
        for (int done = 0; done != actvMask;) {
            try {
                Integer ind = doneQueue.poll(10L, TimeUnit.SECONDS);
                if (ind != null) {
                    done |= 1 << ind;
                }
            } catch (InterruptedException irx) {
            }
        }
    }

    /**
     * Log an event
     */
    private void logEvent() {
        Date ts = new Date();
        // The first record of a file also names it, in the form stem_YYYYMMDD_HHMMSS.dat from the
        // current time.
        if (nEvent == 0) {
            String name = new StringBuilder(String.valueOf(logName)).append("_").append(String.format("%tY%<tm%<td_%<tH%<tM%<tS", ts)).append(".dat").toString();
            try {
                // On failure nEvent stays 0, so the next cycle tries again to open a file.
                logFile = new PrintStream(name);
            } catch (IOException ex) {
                out.println(new StringBuilder("Cannot open log file: ").append(ex).toString());
                return;
            }
        }
        // One tab-separated record: date, time, comment and rate name, then for every board its
        // ID, mean temperature, sample count, mean, sigma, error and drift.
        logFile.format("%tY-%<tm-%<td\t%<tH:%<tM:%<tS\t%s\t%s", ts, comment, rateNames.decode(rate));
        for (int j = 0; j < id.length; j++) {
            DaqThread acq = daq[j];
            logFile.format("\t%s\t%.6g\t%s\t%.6g\t%.6g\t%.6g\t%.6g", id[j], acq.getTemperature(), acq.getSampleCount(), acq.getMean(), acq.getSigma(), acq.getError(), acq.getDrift());
        }
        // Ends each record with a carriage return before the line separator.
        logFile.println("\r");
        nEvent++;
    }

    /**
     * Read the on-board ID from an AD7747 evaluation board
     *
     * @param ad The AD7747 evaluation board
     * @return The board ID
     * @throws UsbException USB communication failure
     */
    private static int readBoardId(Ad7747Eval ad) throws UsbException {
        // The ID is ten times the voltage rounded to nearest: 1.23 gives 12.8, truncated to 12,
        // and 1.26 gives 13.
        float value = ad.readVoltage(7);
        return (int) (10.0f * value + 0.5f);
    }

    /**
     * Read the on-chip temperature from an AD7747 evaluation board
     *
     * @param ad The AD7747 evaluation board
     * @return The temperature (deg C)
     * @throws UsbException USB communication failure
     */
    private static double readTemperature(Ad7747Eval ad) throws UsbException {
        // Enables the converter, reads twice and keeps only the second result, then disables it
        // again, matching the disabled state doCycle sets before capacitance reads.
        double temp = 0;
        ad.setVtEnabled(true);
        for (int j = 0; j < 2; j++) {
            temp = ad.readTemperature(0);
        }
        ad.setVtEnabled(false);
        return temp;
    }

    /**
     * Return the index of a specified board ID
     *
     * @param bid Board ID
     * @return -2 if ID unknown, -1 if ID = -1, 0 - Nboard-1 otherwise
     */
    private int getBoardIndex(int bid) {
        // Linear search of id, so with duplicate IDs the lowest index wins; unknown IDs are
        // reported here, so callers only check for -2.
        if (bid == -1) {
            return -1;
        }
        for (int j = 0; j < id.length; j++) {
            if (id[j] == bid) {
                return j;
            }
        }
        out.println("Unknown board ID");
        return -2;
    }

    /**
     * Read line from console with the given prompt
     *
     * @param prompt The prompt to display
     * @return Resulting line, or null on I/O error
     */
    private synchronized String readLine(String prompt) {
        // Synchronized so the main prompt and RptConsThread never read the console at once; an I/O
        // error returns null, which callers treat as end of input.
        try {
            return reader.readLine(prompt);
        } catch (IOException ex) {
            return null;
        }
    }

    /**
     * Take an item from a queue, retrying if interrupted
     */
    private static void take(ArrayBlockingQueue queue) {
        // Retries after an interruption so a console thread wakes only on a real signal.
        while (true) {
            try {
                queue.take();
                break;
            } catch (InterruptedException irx) {
            }
        }
    }

    /**
     * Wait for terminal input to become available
     */
    private static void awaitTerminal() {
        // Polls every 50 ms until a byte is waiting on standard input; I/O errors and interrupts
        // are ignored and polling continues.
        while (true) {
            try {
                if (System.in.available() > 0) {
                    break;
                }
                try {
                    Thread.sleep(50);
                } catch (InterruptedException irx) {
                }
            } catch (IOException ex) {
            }
        }
    }

    /**
     * Clear terminal
     */
    private static void clearTerminal() {
        try {
            // Reads and discards whatever is already waiting on standard input.
            while (System.in.available() > 0) {
                System.in.read();
            }
        } catch (IOException ex) {
        }
    }
}
