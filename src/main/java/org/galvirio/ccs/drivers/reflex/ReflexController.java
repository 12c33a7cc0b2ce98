/*
 * Drives a controller over a serial command link and an image capture link, both reached through
 * static CLSerial and CLImage calls. Each command goes through sendCommand, which expects replies
 * starting with "<" and retries once. Register reads, writes and the short letter commands all
 * build on it. Construction reads a full status snapshot, checks board revisions, clears errors
 * and creates one control object per supported slot; those objects then call back into
 * readRegister and writeRegister. getStatus stores its snapshot in lastStatus, which the
 * constructor reads right after calling it.
 */
package org.galvirio.ccs.drivers.reflex;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.galvirio.ccs.drivers.commons.DriverException;
import org.galvirio.ccs.drivers.edtcl.CLImage;
import org.galvirio.ccs.drivers.edtcl.CLSerial;
import org.galvirio.ccs.drivers.edtcl.EDTException;

public class ReflexController {

    /**
     * Set by each getStatus call; the constructor takes board types from it.
     */
    ReflexStatus lastStatus;

    /**
     * Any exception from the first attempt triggers one retry. This includes a reply not starting
     * with "<" and a null reply, which fails inside startsWith. On retry a null command is sent,
     * with any EDTException printed and ignored, and then the same command is resent. The second
     * reply is returned only if it is non-null and starts with "<", and exceptions from the resend
     * propagate.
     */
    String sendCommand(String cmd) throws DriverException {
        String rep = null;
        try {
            rep = CLSerial.sendCommand(cmd);
            if (!rep.startsWith("<")) {
                // This throw is caught by the catch below, so a malformed first reply also takes
                // the retry path.
                throw new DriverException("Reflex invalid answer " + rep);
            }
            return rep;
        } catch (Exception e) {
            System.out.println("serial comm problem, retrying");
            e.printStackTrace();
            try {
                CLSerial.sendCommand(null);
            } catch (EDTException ee) {
                ee.printStackTrace();
            }
            rep = CLSerial.sendCommand(cmd);
            if (rep != null && rep.startsWith("<")) {
                return rep;
            }
            throw new DriverException("Reflex invalid answer " + rep);
        }
    }

    public void reboot() throws DriverException {
        CLSerial.writeCommand(">REBOOT");
    }

    public void warmboot() throws DriverException {
        CLSerial.writeCommand(">WARMBOOT");
    }

    public int readRegister(int register) throws DriverException {
        // The address is written as eight upper-case hex digits, so register 3 sends ">R00000003"
        // and 0x10050001 sends ">R10050001".
        String cmd = String.format(">R%08X", register);
        String rep = sendCommand(cmd);
        int i;
        if (rep.charAt(0) == '<') {
            // The digits after "<" are parsed as a long so that replies up to FFFFFFFF fit; a bare
            // "<" leaves an empty string and Long.parseLong throws NumberFormatException.
            long l = Long.parseLong(rep.substring(1), 16);
            // Replies above 0x7FFFFFFF have 2^32 subtracted, so "<FFFFFFFF" returns -1.
            if(l > Integer.MAX_VALUE) {
                i = (int)(l-(1L<<32));
            } else {
                i = (int) l;
            }
            return i;
        } else {
            throw new DriverException("invalid response from CameraLink: " + rep);
        }
    }

    public int getSystemState() throws DriverException {
        String rep = sendCommand(">TS");
        if (rep.charAt(0) == '<') {
            // Unlike readRegister, the reply is parsed straight into an int, so a value above
            // 7FFFFFFF throws NumberFormatException instead of wrapping.
            return Integer.parseInt(rep.substring(1), 16);
        } else {
            throw new DriverException("invalid response from CameraLink: " + rep);
        }
    }

    /**
     * Commands that return no data must be acknowledged with exactly "<"; any text after it counts
     * as an error.
     */
    void checkEmptyResponse(String rep) throws DriverException {
        if (!rep.equals("<")) {
            throw new DriverException("invalid response from CameraLink: " + rep);
        }
    }

    public void writeRegister(int register, int value) throws DriverException {
        // Register and value take eight hex digits each, so writeRegister(0x10050001, 5) sends
        // ">W1005000100000005"; a negative value goes out in its 32-bit two's-complement form.
        String cmd = String.format(">W%08X%08X", register, value);
        String rep = sendCommand(cmd);
        checkEmptyResponse(rep);
    }

    public void clearError() throws DriverException {
        checkEmptyResponse(sendCommand(">E"));
    }

    public void configureAll() throws DriverException {
        checkEmptyResponse(sendCommand(">A"));
        try {
            // The one-second pause follows the acknowledged configure-all. If interrupted, the
            // trace is printed and the method returns normally without restoring the interrupt
            // flag.
            Thread.sleep(1000);
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        }
    }

    public void configureSystem() throws DriverException {
        checkEmptyResponse(sendCommand(">C"));
    }

    /**
     * Physical slot positions. num runs from -1 for SYSTEM to 9, and BoardControl derives its base
     * address from it.
     */
    public enum BoardSlot {

        SYSTEM(-1), BACKPLANE(0), INTERFACE(1), POWERA(2), POWERB(3), DM1(4), DM2(5), DM3(6), DM4(7), DM5(8), DM6(9);
        int num;

        BoardSlot(int num) {
            this.num = num;
        }

        /**
         * Linear search over the constants; a number with no slot, such as 10, throws
         * IllegalArgumentException.
         */
        public static BoardSlot forInt(int num) {
            for (BoardSlot b : values()) {
                if (b.num == num) {
                    return b;
                }
            }
            throw new IllegalArgumentException(Integer.toString(num));
        }
        
        public int getSlotNum() {
            return num;
        }
    }

    public enum BoardType {

        /**
         * Codes match the top byte of each status board-type word, as decoded by
         * ReflexStatus.getBoardType.
         */
        SYSTEM(-1), NONE(0), BACKPLANE_X6(0x10), CAMERALINK(0x20), POWERA(0x30), POWERB(0x40), AD8X120(0x50), AD8X100(0x51), DRIVER(0x60), BIAS(0x70);
        int tt;

        BoardType(int tt) {
            this.tt = tt;
        }

        /**
         * An unrecognised code throws IllegalArgumentException, so a single unknown board type
         * makes status decoding fail.
         */
        public static BoardType forType(int tt) {
            for (BoardType b : values()) {
                if (b.tt == tt) {
                    return b;
                }
            }
            throw new IllegalArgumentException(Integer.toString(tt));
        }
    }

    /**
     * Callback for acquireImages. startingAcq is called only in asynchronous mode, before each
     * frame is fetched, and handleImage receives the frame index and its data.
     */
    public interface ImageHandler {

        public void startingAcq(int i);

        public void handleImage(int i, short[][] image);
    }

    public void configureBoard(BoardSlot b) throws DriverException {
        configureBoard(b.num);
    }

    public void configureBoard(int board) throws DriverException {
        // %1X prints the number as hex with at least one digit, so DM3 (6) sends ">B6".
        String cmd = String.format(">B%1X", board);
        checkEmptyResponse(sendCommand(cmd));
    }

    public void powerOn() throws DriverException {
        checkEmptyResponse(sendCommand(">P1"));
    }

    public void powerOff() throws DriverException {
        checkEmptyResponse(sendCommand(">P0"));
    }

    public void timingGo() throws DriverException {
        checkEmptyResponse(sendCommand(">TG"));
    }

    public void timingHalt() throws DriverException {
        checkEmptyResponse(sendCommand(">TH"));
    }

    public void timingLoadParameters() throws DriverException {
        checkEmptyResponse(sendCommand(">TP"));
    }

    public void setTimingLoadAddress(int addr) throws DriverException {
        // The address is zero-padded to three hex digits, so 0x2A sends ">TA02A".
        String cmd = String.format(">TA%03X", addr);
        checkEmptyResponse(sendCommand(cmd));
    }

    public void loadTimingLine(String line) throws DriverException {
        String cmd = String.format(">T%s", line);
        checkEmptyResponse(sendCommand(cmd));
    }

    public void pollStatus() throws DriverException {
        checkEmptyResponse(sendCommand(">L2"));
    }

    /**
     * Sends the poll command first, then reads registers 0 to 4 for the header fields and four
     * blocks of twelve per-slot words starting at 5, 17, 29 and 41. Each readRegister is a
     * separate serial round trip.
     */
    public ReflexStatus getStatus() throws DriverException {
        pollStatus();
        ReflexStatus s = new ReflexStatus();
        s.errorCode = readRegister(0);
        s.errorSource = readRegister(1);
        s.errorLine = readRegister(2);
        s.statusIndex = readRegister(3);
        s.powerState = readRegister(4);
        for (int i = 0; i < 12; i++) {
            s.boardTypes[i] = readRegister(5 + i);
        }
        for (int i = 0; i < 12; i++) {
            s.romID[i] = readRegister(17 + i);
        }
        for (int i = 0; i < 12; i++) {
            s.buildNumber[i] = readRegister(29 + i);
        }
        for (int i = 0; i < 12; i++) {
            s.featureFlags[i] = readRegister(41 + i);
        }
        // decode board specific info

        for (int i = 0; i < 12; i++) {
            // An unknown type code throws here and aborts the whole snapshot.
            BoardType bt = s.getBoardType(i);
            ReflexStatus.BoardStatus bs = null;
            // Slot index i uses register prefix (i+1)<<16, e.g. 0x50000 for index 4, so the fixed
            // prefixes 0x10000, 0x30000 and 0x40000 below equal this prefix only for indexes 0, 2
            // and 3.
            int pfx = ((i + 1) << 16);
            switch (bt) {
                case BACKPLANE_X6:
                    // backplane, power A and power B registers are read at their fixed slot addresses
                    ReflexStatus.BackplaneStatus bps = new ReflexStatus.BackplaneStatus();
                    bps.status = readRegister(0x10001);
                    bs = bps;
                    break;
                case CAMERALINK:
                    bs = new ReflexStatus.InterfaceStatus();
                    break;
                case POWERA:
                    ReflexStatus.PowerAStatus pas = new ReflexStatus.PowerAStatus();
                    pas.V5VD = readRegister(0x30001);
                    pas.I5VD = readRegister(0x30002);
                    pas.V5VA = readRegister(0x30003);
                    pas.I5VA = readRegister(0x30004);
                    pas.Vm5V = readRegister(0x30005);
                    pas.Im5V = readRegister(0x30006);
                    bs = pas;
                    break;
                case POWERB:
                    ReflexStatus.PowerBStatus pbs = new ReflexStatus.PowerBStatus();
                    pbs.V30V = readRegister(0x40001);
                    pbs.I30V = readRegister(0x40002);
                    pbs.V15V = readRegister(0x40003);
                    pbs.I15V = readRegister(0x40004);
                    pbs.Vm15V = readRegister(0x40005);
                    pbs.Im15V = readRegister(0x40006);
                    pbs.TECSetPoint = readRegister(0x40007);
                    pbs.TECActual = readRegister(0x40008);
                    bs = pbs;
                    break;
                case AD8X120:
                    ReflexStatus.AD8X120Status ad120 = new ReflexStatus.AD8X120Status();
                    ad120.status = readRegister(pfx + 1);
                    bs = ad120;
                    break;
                case AD8X100:
                    ReflexStatus.AD8X100Status ad100 = new ReflexStatus.AD8X100Status();
                    ad100.status = readRegister(pfx + 1);
                    bs = ad100;
                    break;
                case DRIVER:
                    ReflexStatus.DriverStatus ds = new ReflexStatus.DriverStatus();
                    ds.status = readRegister(pfx + 1);
                    bs = ds;
                    break;
                case BIAS:
                    ReflexStatus.BiasStatus bis = new ReflexStatus.BiasStatus();
                    bis.status = readRegister(pfx + 1);
                    // Each of the eight channels reads four registers: LV voltage at pfx+2..9, HV
                    // voltage at pfx+10..17, LV current at pfx+18..25 and HV current at
                    // pfx+26..33.
                    for (int j = 0; j < 8; j++) {
                        bis.lv[j] = readRegister(pfx + j + 2);
                        bis.hv[j] = readRegister(pfx + j + 10);
                        bis.lc[j] = readRegister(pfx + j + 18);
                        bis.hc[j] = readRegister(pfx + j + 26);
                    }
                    bs = bis;
                    break;
                // SYSTEM has no case and, like NONE, leaves the slot's status null.
                case NONE:
                    bs = null;
                    break;
            }
            // Each decoded board takes its temperature from the prefix register itself. A failed
            // read is printed and leaves temperature at 0 rather than discarding the board's
            // status.
            if (bs != null) {
                try {
                    bs.temperature = readRegister(pfx);
                } catch (Exception e) {
                    System.out.println(e);
                }
            }
            s.boardStatus[i] = bs;
        }
        lastStatus = s;
        return s;
    }
    /**
     * Index 0 holds the system control and index k+1 the control for slot number k; slots without
     * a supported type stay null.
     */
    BoardControl[] controls = new BoardControl[13];

    public ReflexController() throws DriverException {
        // checkRevisions throws Error for unsupported revisions, so construction fails before any
        // error is cleared or any control created.
        getStatus().checkRevisions();
        clearError();
        controls[0] = new SystemControl(this, BoardSlot.SYSTEM);
        // Only indexes 0 to 9 map to a BoardSlot, so a handled board type at index 10 or 11 makes
        // forInt throw IllegalArgumentException.
        for (int i = 0; i < 12; i++) {
            switch (lastStatus.getBoardType(i)) {
                case BACKPLANE_X6:
                    controls[i + 1] = new BackplaneControl(this, BoardSlot.forInt(i));
                    break;
                case CAMERALINK:
                    controls[i + 1] = new InterfaceControl(this, BoardSlot.forInt(i));
                    break;
                case POWERB:
                    controls[i + 1] = new PowerBControl(this, BoardSlot.forInt(i));
                    break;
                case AD8X100:
                    controls[i + 1] = new AD8X100Control(this, BoardSlot.forInt(i));
                    break;
                case DRIVER:
                    controls[i + 1] = new DriverControl(this, BoardSlot.forInt(i));
                    break;
                case BIAS:
                    controls[i + 1] = new BiasControl(this, BoardSlot.forInt(i));
                    break;
                // POWERA, AD8X120, NONE and SYSTEM slots get no control object.
                default:
                    controls[i + 1] = null;
            }
        }
    }

    public BoardControl[] getControls() {
        // Returns the field itself, so changes made by the caller are seen by this controller.
        return controls;
    }

    /**
     * Sets up capture for n frames of w by h, then fetches them in order. Exceptions are printed
     * rather than thrown, and CLImage.close runs on every path.
     */
    public void acquireImages(int w, int h, int n, final ImageHandler handler, boolean async) throws DriverException {
        try {
            CLImage.setup(w, h);
            CLImage.start(n);
            if (async) {
                // Two worker threads run handleImage while the loop fetches further frames, so a
                // handler may start on frame i+1 before frame i finishes.
                ExecutorService exec = Executors.newFixedThreadPool(2);
                try {
                for (int i = 0; i < n; i++) {
                    handler.startingAcq(i);
                    short[][] img = CLImage.getImage();
                    // A final copy of the index is captured because the loop variable keeps
                    // changing.
                    final int j = i;
                    exec.execute(new Runnable() {
                        @Override
                        public void run() {
                            handler.handleImage(j, img);
                        }
                    });

                }
                } finally {
                    // Shutdown in finally stops the pool taking new work even if a fetch throws;
                    // handlers already queued still run.
                    exec.shutdown();
                }
                // Waits at most ten seconds for pending handlers and ignores the result, so close
                // can run while a handler is still busy.
                exec.awaitTermination(10, TimeUnit.SECONDS);
            } else {
                // The synchronous path never calls startingAcq, and it handles each frame on the
                // calling thread before fetching the next.
                for (int i = 0; i < n; i++) {
                    short[][] img = CLImage.getImage();
                    handler.handleImage(i, img);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            CLImage.close();
        }

    }

    /**
     * Connecting already reads status and checks revisions; a fresh snapshot is then read and
     * printed.
     */
    public static void main(String[] args) throws DriverException {
        ReflexController c = new ReflexController();
        ReflexStatus s = c.getStatus();
        s.dump();
    }
}
