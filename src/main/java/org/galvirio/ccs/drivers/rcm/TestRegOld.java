/*
 * Runs an interactive console that sends typed commands to an RCM board and prints the results.
 * The static block registers each command name in a Command table with a code, help text and an
 * argument format. run() hands each line read by a jline ConsoleReader to CmndProcess, which calls
 * back into dispatch() with the code, a bitmask of supplied arguments and the parsed values.
 * dispatch() routes to one proc method per command, and each calls BaseSet or a helper (sequencer,
 * status, temperature, power or DAC) built on the same BaseSet instance. The continuous commands
 * loop on the command thread until a background ConsThread, woken through a one-slot queue, sees a
 * key press and clears a shared volatile flag.
 */
package org.galvirio.ccs.drivers.rcm;

import java.io.IOException;
import java.io.PrintStream;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import jline.console.ConsoleReader;

import org.galvirio.ccs.utilities.sa.CmndProcess;
import org.galvirio.ccs.utilities.sa.CmndProcess.Command;
import org.galvirio.ccs.utilities.sa.CmndProcess.Lookup;

public class TestRegOld implements CmndProcess.Dispatch {

    /**
     * Codes passed to cmnd.add and switched on in dispatch. They run from 0 to 22 with no gaps,
     * and NUM_CMDS is given to the Command constructor. Adding a command needs a new code, a
     * matching add call and a case in dispatch; a code with no case falls to the default message.
     */
    private static final int CMD_CONNECT   =  0;
    private static final int CMD_SHOW      =  1;
    private static final int CMD_READ      =  2;
    private static final int CMD_WRITE     =  3;
    private static final int CMD_UPDATE    =  4;
    private static final int CMD_READLONG  =  5;
    private static final int CMD_WRITELONG =  6;
    private static final int CMD_ENABLE    =  7;
    private static final int CMD_DISABLE   =  8;
    private static final int CMD_TRIGTIME  =  9;
    private static final int CMD_TIMEBASE  = 10;
    private static final int CMD_LOADTEST  = 11;
    private static final int CMD_LOADCMND  = 12;
    private static final int CMD_LOADFILE  = 13;
    private static final int CMD_STATUS    = 14;
    private static final int CMD_TIME      = 15;
    private static final int CMD_DISCONN   = 16;
    private static final int CMD_TEMP      = 17;
    private static final int CMD_POWER     = 18;
    private static final int CMD_DAC       = 19;
    private static final int CMD_CONTREAD  = 20;
    private static final int CMD_CONTTEMP  = 21;
    private static final int CMD_CONTPOWER = 22;
    private static final int NUM_CMDS      = 23;


    /**
     * Each help array holds a one-line summary, a usage line, then one line per argument, and is
     * handed to cmnd.add alongside its command.
     */
    private static final String[] helpConnect = {
        "Connect to an RCM",
        "connect <id> [<ifc>]",
        "id   The id of the RCM",
        "ifc  The name of the network interface to use"
    };
    private static final String[] helpDisconn = {
        "Disconnect from an RCM",
        "disconnect"
    };
    private static final String[] helpShow = {
        "Show the current connection parameters",
        "show"
    };
    private static final String[] helpRead = {
        "Read and display registers from the RCM",
        "read <address> [<count>]",
        "address  The address of the first register to read",
        "count    The number of registers to read (default 1)"
    };
    private static final String[] helpReadlong = {
        "Read and display a register pair from the RCM",
        "read <address>",
        "address  The address of the register pair to read"
    };
    private static final String[] helpWrite = {
        "Write to registers on the RCM",
        "write <address> <value1> [<value2>]... [<value8>]",
        "address  The address of the first register to write",
        "valuen   The value(s) to write"
    };
    private static final String[] helpWritelong = {
        "Write to a register pair on the RCM",
        "write <address> <value>",
        "address  The address of the register pair",
        "value    The value to write"
    };
    private static final String[] helpUpdate = {
        "Update a register on the RCM",
        "update <address> <mask> <value>",
        "address  The address of the register to update",
        "mask     The mask of bits to change",
        "value    The value to write under the mask"
    };
    private static final String[] helpEnable = {
        "Enable a register set on the RCM",
        "enable <regset>",
        "regset  The name or number of the register set"
    };
    private static final String[] helpDisable = {
        "Disable a register set on the RCM",
        "disable <regset>",
        "regset  The name or number of the register set"
    };
    private static final String[] helpTrigtime = {
        "Display the trigger time for a register set on the RCM",
        "trigtime <regset> <raw>",
        "regset  The name or number of the register set",
        "raw     If present (value ignored), displays the raw value"
    };
    private static final String[] helpTime = {
        "Set or show the time on the RCM, as time of day",
        "time [<value>]",
        "value  If present (yyyy-mm-dd hh:mm:ss or '.' for current time),",
        "       the time is set; otherwise it is shown"
    };
    private static final String[] helpTimebase = {
        "Set or show the time on the RCM, as a raw value",
        "timebase [<value>]",
        "value  If present (long), the time is set; otherwise it is shown"
    };
    private static final String[] helpLoadtest = {
        "Load the RCM sequencer with a basic test sequence",
        "loadtest <tottime> <ncycle> [<ontime>]",
        "tottime  Time for each ADC on/off cycle (10 ns ticks)",
        "ncycle   The number of on/off cycles to perform",
        "ontime   Time the ADC trigger is on (10 ns ticks, default 10)"
    };
    private static final String[] helpLoadcmnd = {
        "Load a command into the RCM sequencer",
        "loadcmnd command",
        "command  A sequencer text command"
    };
    private static final String[] helpLoadfile = {
        "Load the RCM sequencer from a file of commands",
        "loadfile file",
        "file  The name of a file containing sequencer text commands"
    };
    private static final String[] helpStatus = {
        "Display the contents of the RCM status block",
        "status"
    };
    private static final String[] helpTemp = {
        "Display board temperatures",
        "temp [first] [count]",
        "first  The first temperature to read (default 0)",
        "count  The number of temperatures to read (default 1 or all)"
    };
    private static final String[] helpPower = {
        "Display board power (voltage and current) values",
        "power [first] [count]",
        "first  The first power value to read(default 0)",
        "count  The number of power values to read (default 1 or all)"
    };
    private static final String[] helpDac = {
        "Set a REB board DAC value",
        "dac number chan value",
        "number  The number of the DAC to set (0 or 1)",
        "chan    The number of the channel to set (0 - 7)",
        "value   The value to set"
    };
    private static final String[] helpContread = {
        "Continuously read registers from the RCM",
        "contread <address> [<count>]",
        "address  The address of the first register to read",
        "count    The number of registers to read (default 1)"
    };
    private static final String[] helpConttemp = {
        "Conrinuously read board temperatures",
        "conttemp"
    };
    private static final String[] helpContpower = {
        "Conrinuously read board power values",
        "contpower"
    };

    /**
     * Built once in the static block and shared by every instance: the register-set name table,
     * the command table and the output stream.
     */
    private static final Lookup rsetNames;
    private static final Command cmnd;
    private static final PrintStream out;

    static {
        // Maps register-set names to the numbers 0 to 4. The enable, disable and trigtime entries
        // pass it as their lookup, so a name typed by the user reaches the handler as the same
        // Integer in args[0] as a typed number.
        rsetNames = new Lookup(5);
        rsetNames.add("status", 0);
        rsetNames.add("timebase", 1);
        rsetNames.add("sequencer", 2);
        rsetNames.add("poweradcs", 3);
        rsetNames.add("tempadcs", 4);
        cmnd = new Command(NUM_CMDS);
        // Each character of the format string stands for one argument, so its length is the most
        // arguments accepted. For example, "write" has nine characters, one address plus eight
        // values, and procWrite reads them as args[0] to args[8]. Handlers test bit j of found
        // before using optional argument j.
        cmnd.add("connect", CMD_CONNECT, helpConnect, "Is", new Lookup[0]);
        cmnd.add("disconnect", CMD_DISCONN, helpDisconn, "", new Lookup[0]);
        cmnd.add("show", CMD_SHOW, helpShow, "", new Lookup[0]);
        cmnd.add("read", CMD_READ, helpRead, "Ii", new Lookup[0]);
        cmnd.add("write", CMD_WRITE, helpWrite, "IIiiiiiii", new Lookup[0]);
        cmnd.add("update", CMD_UPDATE, helpUpdate, "III", new Lookup[0]);
        cmnd.add("readlong", CMD_READLONG, helpReadlong, "I", new Lookup[0]);
        cmnd.add("writelong", CMD_WRITELONG, helpWritelong, "IL", new Lookup[0]);
        cmnd.add("enable", CMD_ENABLE, helpEnable, "J", new Lookup[] { rsetNames });
        cmnd.add("disable", CMD_DISABLE, helpDisable, "J", new Lookup[] { rsetNames });
        cmnd.add("trigtime", CMD_TRIGTIME, helpTrigtime, "Js", new Lookup[] { rsetNames });
        cmnd.add("time", CMD_TIME, helpTime, "s", new Lookup[0]);
        cmnd.add("timebase", CMD_TIMEBASE, helpTimebase, "l", new Lookup[0]);
        cmnd.add("loadtest", CMD_LOADTEST, helpLoadtest, "IIi", new Lookup[0]);
        cmnd.add("loadcmnd", CMD_LOADCMND, helpLoadcmnd, "E", new Lookup[0]);
        cmnd.add("loadfile", CMD_LOADFILE, helpLoadfile, "S", new Lookup[0]);
        cmnd.add("status", CMD_STATUS, helpStatus, "", new Lookup[0]);
        cmnd.add("temp", CMD_TEMP, helpTemp, "ii", new Lookup[0]);
        cmnd.add("power", CMD_POWER, helpPower, "ii", new Lookup[0]);
        cmnd.add("dac", CMD_DAC, helpDac, "III", new Lookup[0]);
        cmnd.add("contread", CMD_CONTREAD, helpContread, "Ii", new Lookup[0]);
        cmnd.add("conttemp", CMD_CONTTEMP, helpConttemp, "", new Lookup[0]);
        cmnd.add("contpower", CMD_CONTPOWER, helpContpower, "", new Lookup[0]);
        // All output goes through this alias of System.out, so redirecting the tool's output means
        // changing this one assignment.
        out = System.out;
    }

    /**
     * Every helper object below is built on this one BaseSet, so connecting or disconnecting
     * through bset changes what all of them talk to.
     */
    private final CmndProcess proc;
    private final BaseSet bset;
    private final SequencerUtils seq;
    private final StatusSet sset;
    private final TempAdcs tmp;
    private final PowerAdcs pwr;
    private final BoardDacs dac;

    /**
     * Set to -1 when there is no connection. Only procShow reads it; all board access goes through
     * bset.
     */
    private int rcmId;

    /**
     * Written by both the command thread and ConsThread, so it is volatile; otherwise the read
     * loops might never see ConsThread clear it.
     */
    private volatile boolean contActive;

    /**
     * A one-slot handoff: a continuous command offers a token to wake ConsThread. The value is
     * ignored, and offer does not block if the slot is already full.
     */
    private BlockingQueue<Integer> consQueue;

    /**
     * Idles in take() until a continuous command starts, then waits for a key press. It drains the
     * pressed keys only if the command is still running, and then clears contActive so the
     * command's loop ends.
     */
    class ConsThread extends Thread {
        public void run() {
            while (true) {
                take(consQueue);
                while (contActive) {
                    awaitTerminal();
                    // The check skips draining when the command has already stopped by itself, so
                    // bytes typed in the meantime are left for the next prompt.
                    if (contActive) clearTerminal();
                    contActive = false;
                }
            }
        }
    }

    public TestRegOld() {
        proc = new CmndProcess();
        bset = new BaseSet();
        seq  = new SequencerUtils(bset);
        sset = new StatusSet(bset);
        tmp  = new TempAdcs(bset);
        pwr  = new PowerAdcs(bset);
        dac  = new BoardDacs(bset);
        rcmId = -1;
        // The queue is made with capacity one, so at most one pending wake-up token can exist.
        consQueue = new ArrayBlockingQueue<>(1);
    }

    public static void main(String[] args) {
        new TestRegOld().run();
        // Exit is forced because ConsThread is a non-daemon thread that stays blocked in take()
        // after run() returns.
        System.exit(0);
    }

    public void run() {
        // The dispatcher and command table must be registered before any line is processed.
        proc.add(this, cmnd);
        new ConsThread().start();
        try {
            ConsoleReader reader = new ConsoleReader();
            String line;
            do {
                line = reader.readLine(">> ");
            } while (line != null && proc.process(line));
        } catch (IOException e) {
            out.println(e);
        }
    }

    /**
     * Called by CmndProcess for each parsed command. RcmException from any handler is printed here
     * rather than propagated. The method always returns true, so a failing command never ends the
     * session.
     */
    public boolean dispatch(int code, int found, Object[] args) {
        try {
            switch (code) {
            case CMD_CONNECT:
                procConnect(found, args);
                break;
            case CMD_SHOW:
                procShow(found, args);
                break;
            case CMD_READ:
                procRead(found, args);
                break;
            case CMD_WRITE:
                procWrite(found, args);
                break;
            case CMD_UPDATE:
                procUpdate(found, args);
                break;
            case CMD_READLONG:
                procReadLong(found, args);
                break;
            case CMD_WRITELONG:
                procWriteLong(found, args);
                break;
            case CMD_ENABLE:
                procEnable(found, args);
                break;
            case CMD_DISABLE:
                procDisable(found, args);
                break;
            case CMD_TRIGTIME:
                procTrigtime(found, args);
                break;
            case CMD_TIMEBASE:
                procTimebase(found, args);
                break;
            case CMD_LOADTEST:
                procLoadtest(found, args);
                break;
            case CMD_LOADCMND:
                procLoadcmnd(found, args);
                break;
            case CMD_LOADFILE:
                procLoadfile(found, args);
                break;
            case CMD_STATUS:
                procStatus(found, args);
                break;
            case CMD_TIME:
                procTime(found, args);
                break;
            case CMD_DISCONN:
                procDisconn(found, args);
                break;
            case CMD_TEMP:
                procTemp(found, args);
                break;
            case CMD_POWER:
                procPower(found, args);
                break;
            case CMD_DAC:
                procDac(found, args);
                break;
            case CMD_CONTREAD:
                procContread(found, args);
                break;
            case CMD_CONTTEMP:
                procConttemp(found, args);
                break;
            case CMD_CONTPOWER:
                procContpower(found, args);
                break;
            default:
                out.println("Command not fully implemented");
                break;
            }
        } catch (RcmException e) {
            out.println(e);
        }
        return true;
    }


    private void procConnect(int found, Object[] args) throws RcmException {
        rcmId = ((Integer)args[0]).intValue();
        // Bit 1 of found means the interface name was given as args[1]; without it, open is called
        // with the id alone.
        if ((found & 2) == 0)
            bset.open(rcmId);
        else
            bset.open(rcmId, (String)args[1]);
    }


    private void procDisconn(int found, Object[] args) throws RcmException {
        bset.close();
        rcmId = -1;
    }


    /**
     * Reports state without throwing. connected stays false if checkOpen throws, and version stays
     * -1 if the version read fails. rcmId is printed as stored even when the connection attempt
     * failed.
     */
    private void procShow(int found, Object[] args) {
        boolean connected = false;
        int version = -1;
        try {
            bset.checkOpen();
            connected = true;
        } catch (RcmException e) {
        }
        try {
            version = bset.getVersion();
        } catch (RcmException e) {
        }
        out.println("Connection parameters:");
        out.format("  Connected  = %s\n", connected);
        out.format("  RCM id     = %s\n", rcmId);
        out.format("  Version    = %s\n", version);
    }


    /**
     * With a count, reads a block in one call and prints four words per line, each line prefixed
     * by its starting address. For example, address 0x10 with count 6 prints "000010:" with four
     * words, then "000014:" with two.
     */
    private void procRead(int found, Object[] args) throws RcmException {
        int address = ((Integer)args[0]).intValue();
        if ((found & 2) != 0) {
            int count = ((Integer)args[1]).intValue();
            int[] values = new int[count];
            bset.read(address, values);
            for (int j = 0; j < count; j++) {
                if ((j & 3) == 0) {
                    if (j != 0) out.println();
                    out.format("%06x:", address);
                }
                out.format(" %08x", values[j]);
                ++address;
            }
            // A count of 0 prints nothing, not even a blank line.
            if (count > 0) out.println();
        } else {
            out.format("%06x: %08x\n", address, bset.read(address));
        }
    }

    private void procWrite(int found, Object[] args) throws RcmException {
        int address = ((Integer)args[0]).intValue();
        int[] values = new int[8];
        int count = 0;
        // Collects only the supplied values, in order, into the front of values. For example,
        // "write 0x20 5 6" sets bits 1 and 2 of found and gives count 2.
        for (int j = 1; j <= 8; j++)
            if ((found & (1 << j)) != 0)
                values[count++] = ((Integer)args[j]).intValue();
        // A single value uses the one-register write; otherwise the array form is used with just
        // the values given.
        if (count == 1) {
            bset.write(address, values[0]);
        } else {
            bset.write(address, java.util.Arrays.copyOf(values, count));
        }
    }

    private void procUpdate(int found, Object[] args) throws RcmException {
        bset.update(((Integer)args[0]).intValue(),
                    ((Integer)args[1]).intValue(),
                    ((Integer)args[2]).intValue());
    }

    private void procReadLong(int found, Object[] args) throws RcmException {
        int address = ((Integer)args[0]).intValue();
        out.format("%06x: %016x\n", address, bset.readLong(address));
    }

    private void procWriteLong(int found, Object[] args) throws RcmException {
        bset.writeLong(((Integer)args[0]).intValue(),
                       ((Long)args[1]).longValue());
    }

    private void procEnable(int found, Object[] args) throws RcmException {
        bset.enable(((Integer)args[0]).intValue());
    }

    private void procDisable(int found, Object[] args) throws RcmException {
        bset.disable(((Integer)args[0]).intValue());
    }

    private void procTrigtime(int found, Object[] args) throws RcmException {
        // Bit 1 means the raw flag was given; its value is never read. Otherwise the trigger time
        // is treated as epoch milliseconds and printed as a local date with milliseconds.
        if ((found & 2) != 0) {
            long time = bset.getTriggerTimeRaw(((Integer)args[0]).intValue());
            out.println("Value = " + time);
        } else {
            long time = bset.getTriggerTime(((Integer)args[0]).intValue());
            GregorianCalendar tm = new GregorianCalendar();
            tm.setTimeInMillis(time);
            out.format("Time = %tY-%<tm-%<td %<tH:%<tM:%<tS.%<tL\n", tm);
        }
    }

    private void procTime(int found, Object[] args) throws RcmException {
        // found == 0 means no argument was given, so the board time is read and shown in the same
        // format used by trigtime.
        if (found == 0) {
            long time = bset.getTime();
            GregorianCalendar tm = new GregorianCalendar();
            tm.setTimeInMillis(time);
            out.format("Time = %tY-%<tm-%<td %<tH:%<tM:%<tS.%<tL\n", tm);
        } else {
            String time = (String)args[0];
            // "." asks BaseSet to set the board time itself through the argument-less overload.
            if (time.equals(".")) {
                bset.setTime();
            } else {
                // The pattern is lenient with single-letter fields, so "2024-1-5 7:3:9" is
                // accepted as well as padded values. Parsing with a ParsePosition returns null on
                // failure instead of throwing ParseException.
                SimpleDateFormat fmt = new SimpleDateFormat();
                fmt.setLenient(true);
                fmt.applyPattern("y-M-d H:m:s");
                ParsePosition pos = new ParsePosition(0);
                Date date = fmt.parse(time, pos);
                if (date == null) {
                    out.println("Expected format is yyyy-mm-dd hh:mm:ss");
                } else {
                    bset.setTime(date.getTime());
                }
            }
        }
    }

    private void procTimebase(int found, Object[] args) throws RcmException {
        if (found == 0) {
            out.println("Value = " + bset.getTimeRaw());
        } else {
            // args[0] arrives as a Long from the "l" format character and is unboxed for
            // setTimeRaw.
            bset.setTimeRaw((Long)args[0]);
        }
    }

    private void procLoadtest(int found, Object[] args) throws RcmException
    {
        int totTime = ((Integer)args[0]).intValue();
        int ncycle = ((Integer)args[1]).intValue();
        int onTime;
        // Bit 2 of found marks the optional third argument; when it is absent, the on-time
        // defaults to 10 ticks.
        if ((found & 4) != 0)
            onTime = ((Integer)args[2]).intValue();
        else
            onTime = 10;
        // Writes line pattern 0 as all zeros and pattern 1 as an on step with bit 12 set followed
        // by a zero step. The times split each cycle: for example, tottime 100 with ontime 10
        // gives 10 ticks on and 90 ticks off. No check is made that ontime is below tottime.
        seq.writeLines(0, new int[1]);
        seq.writeLines(1, new int[] { 1 << 12, 0 });
        seq.writeTimes(1, new int[] { onTime, totTime - onTime, 0 });
        // The program format depends on the sequencer version. Version 0 takes one stack word in
        // which ncycle is masked to its low 26 bits, so it cannot reach the bits set by the
        // constant. Later versions use a program exec of pattern 1 repeated ncycle times, followed
        // by a program end. Each branch selects a different data source.
        if (seq.getVersion() == 0) {
            seq.writeStack(
                     new int[] { 0x10000000 | (ncycle & 0x03ffffff) });
            seq.writeDataSource(0);
        } else {
            seq.writeProgExec(0, 1, ncycle);
            seq.writeProgEnd(1);
            seq.writeDataSource(1);
        }
        // The slice count is set to ncycle, one per on/off cycle.
        seq.writeSliceCount(ncycle);
    }

    private void procLoadcmnd(int found, Object[] args) throws RcmException {
        seq.loadCommand((String)args[0]);
    }

    private void procLoadfile(int found, Object[] args) throws RcmException {
        try {
            // A file read failure is printed and leaves the command loop running; RcmException
            // still goes to dispatch.
            int nSlice = seq.loadFile((String)args[0]);
            out.println("Slice count = " + nSlice);
        } catch (IOException e) {
            out.println(e);
        }
    }

    private void procStatus(int found, Object[] args) throws RcmException {
        Status status = sset.readStatus();
        out.println("Status Block:");
        out.format("  Version          = %08x  ", status.getVersion());
        out.format("  Link Status      = %08x\n", status.getLinkStatus());
        out.format("  Cell error count = %-8s  ", status.getCellErrorCount());
        out.format("  Link down count  = %s\n", status.getLinkDownCount());
        out.format("  Link error count = %-8s  ", status.getLinkErrorCount());
        out.format("  VC buffer status = %08x\n", status.getVcBufferStatus());
        int[] counts = status.getVcRxCounts();
        out.format("  VC rcve counts   =");
        for (int j = 0; j < counts.length; j++)
            out.format(" %s", counts[j]);
        out.println();
        counts = status.getVcTxCounts();
        out.format("  VC xmit counts   =");
        for (int j = 0; j < counts.length; j++)
            out.format(" %s", counts[j]);
        out.println();
    }

    private void procTemp(int found, Object[] args) throws RcmException {
        int first = 0;
        float[] values = null;
        // Bits 0 and 1 say which of first and count were given. Neither reads all ADCs. Only first
        // reads that single ADC, so the index printed is 0. Both read count values starting at
        // first.
        switch (found & 3) {
        case 0: // All
            values = tmp.readAdcs();
            break;
        case 1: // One
            values = new float[1];
            values[0] = tmp.readAdc(((Integer)args[0]).intValue());
            break;
        // This case has no break on purpose: it sets first and then shares the count read below
        // it, whereas case 2 keeps first at 0.
        case 3: // First + count
            first = ((Integer)args[0]).intValue();
        case 2: // Count only, from the first
            values = tmp.readAdcs(first, ((Integer)args[1]).intValue());
            break;
        }
        // Prints four values per line, labelled with their absolute index j + first. For example,
        // first 2 and count 5 prints indices 2 to 5 on the "ADCs:" line and 6 on the next.
        for (int j = 0; j < values.length; j++) {
            if ((j & 3) == 0)
                out.print(j == 0 ? "ADCs:" : "\n     ");
            out.format("  %2s: %6g", j + first, values[j]);
        }
        out.println();
    }

    private void procPower(int found, Object[] args) throws RcmException {
        int first = 0;
        float[] values = null;
        // Uses the same argument cases and layout as procTemp, but with the power ADCs.
        switch (found & 3) {
        case 0: // All
            values = pwr.readAdcs();
            break;
        case 1: // One
            values = new float[1];
            values[0] = pwr.readAdc(((Integer)args[0]).intValue());
            break;
        case 3: // First + count
            first = ((Integer)args[0]).intValue();
        case 2: // Count only, from the first
            values = pwr.readAdcs(first, ((Integer)args[1]).intValue());
            break;
        }
        for (int j = 0; j < values.length; j++) {
            if ((j & 3) == 0)
                out.print(j == 0 ? "ADCs:" : "\n     ");
            out.format("  %2s: %6g", j + first, values[j]);
        }
        out.println();
    }

    private void procDac(int found, Object[] args) throws RcmException {
        dac.set(((Integer)args[0]).intValue(),
                ((Integer)args[1]).intValue(),
                ((Integer)args[2]).intValue());
    }

    /**
     * Repeats the block read until ConsThread clears contActive, counting registers rather than
     * calls, so the printed rate is registers read per second.
     */
    private void procContread(int found, Object[] args) throws RcmException {
        int address = ((Integer)args[0]).intValue();
        int count;
        if ((found & 2) == 0)
            count = 1;
        else
            count = ((Integer)args[1]).intValue();
        int[] values = new int[count];
        int nRead = 0;
        long startTime = System.currentTimeMillis();
        out.println("Press any key to terminate...");
        // The flag must be set before the token is offered; otherwise ConsThread could test
        // contActive while it is still false and go back to waiting without watching for a key.
        contActive = true;
        consQueue.offer(0);
        try {
            while (contActive) {
                bset.read(address, values);
                nRead += count;
            }
        } finally {
            contActive = false;
            // Counts per elapsed millisecond are scaled to per second. For example, 5000 reads
            // over 2000 ms give 2500 Hz.
            double rate = (1000.0 * nRead) / 
                          (System.currentTimeMillis() - startTime);
            out.format("Read rate = %.4g Hz\n", rate);
        }
    }

    /**
     * Same loop as procContread, but each pass reads every temperature ADC and counts one pass, so
     * the rate is full scans per second.
     */
    private void procConttemp(int found, Object[] args) throws RcmException {
        int nRead = 0;
        long startTime = System.currentTimeMillis();
        out.println("Press any key to terminate...");
        contActive = true;
        consQueue.offer(0);
        try {
            while (contActive) {
                tmp.readAdcs();
                ++nRead;
            }
        } finally {
            contActive = false;
            double rate = (1000.0 * nRead) / 
                          (System.currentTimeMillis() - startTime);
            out.format("Read rate = %.4g Hz\n", rate);
        }
    }

    /**
     * Same as procConttemp, but the passes are full power-ADC scans.
     */
    private void procContpower(int found, Object[] args) throws RcmException {
        int nRead = 0;
        long startTime = System.currentTimeMillis();
        out.println("Press any key to terminate...");
        contActive = true;
        consQueue.offer(0);
        try {
            while (contActive) {
                pwr.readAdcs();
                ++nRead;
            }
        } finally {
            contActive = false;
            double rate = (1000.0 * nRead) / 
                          (System.currentTimeMillis() - startTime);
            out.format("Read rate = %.4g Hz\n", rate);
        }
    }

    /**
     * Blocks until a token arrives, retrying after any interrupt, so ConsThread can only be
     * released by a continuous command.
     */
    private static void take(BlockingQueue queue) {
        while (true) {
            try {
                queue.take();
                break;
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * Polls System.in every 50 ms until at least one byte is available. Interrupts and IOException
     * are ignored and polling continues, so this returns only after input arrives.
     */
    private static void awaitTerminal() {
        while (true) {
            try {
                while (System.in.available() <= 0) {
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                    }
                }
                break;
            } catch (IOException e) {
            }
        }
    }

    /**
     * Discards every byte currently available so the key press that stopped the loop is not left
     * pending for the next prompt. An IOException simply stops the draining.
     */
    private static void clearTerminal() {
        try {
            while (System.in.available() > 0) System.in.read();
        } catch (IOException e) {
        }
    }

}
