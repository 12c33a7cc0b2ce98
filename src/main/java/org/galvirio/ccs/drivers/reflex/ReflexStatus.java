/*
 * Holds one snapshot of controller status as raw register words. These are the header fields, four
 * twelve-entry per-slot arrays and a per-slot board status object whose subclass depends on the
 * board type. Decoding methods turn the top byte of each type word into a BoardType, and the lower
 * bytes plus the build number into a revision string. checkRevisions enforces minimum backplane,
 * interface and POWER B versions by throwing Error. dump prints everything, with readings divided
 * by 1000.
 */
package org.galvirio.ccs.drivers.reflex;

import java.io.Serializable;

import org.galvirio.ccs.drivers.reflex.ReflexController.BoardType;
import org.galvirio.ccs.utilities.logging.Logger;

public class ReflexStatus implements Serializable {

    private static final long serialVersionUID = 3374708539867878786L;
    int errorCode, errorSource, errorLine, statusIndex, powerState;
    int[] boardTypes, romID, buildNumber, featureFlags;
    /**
     * Static, so it is not part of the serialized state.
     */
    static Logger log = Logger.getLogger("org.galvirio.reflex");

    {
        // Sized for twelve slot indexes and filled by ReflexController.getStatus.
        boardTypes = new int[12];
        romID = new int[12];
        buildNumber = new int[12];
        featureFlags = new int[12];
    }

    public ReflexStatus() {
    }

    /**
     * Base for per-board status; temperature comes from the board's prefix register and stays 0 if
     * that read fails.
     */
    public static class BoardStatus implements Serializable {
        
        private static final long serialVersionUID = -2316945244308302886L;
        int temperature;

        public void dump() {
            // The raw value is offset by 273150 and divided by 1000, so 298150 prints "temperature
            // 25.000".
            System.out.printf("temperature %2.3f\n", (temperature - 273150) / 1000.);
        }
    }

    public static class BackplaneStatus extends BoardStatus {

        private static final long serialVersionUID = 3362594551204925405L;
        int status;

        @Override
        public void dump() {
            super.dump();
            System.out.printf("status %08X\n", status);
        }
    }

    public static class InterfaceStatus extends BoardStatus {

        private static final long serialVersionUID = 3389851569787973971L;
    }

    public static class PowerAStatus extends BoardStatus {

        private static final long serialVersionUID = -7218331917285754309L;
        int V5VD, I5VD, V5VA, I5VA, Vm5V, Im5V;

        @Override
        public void dump() {
            super.dump();
            // Voltages and currents are raw values divided by 1000, so 5012 prints 5.012.
            System.out.printf("+5VD  %7.3f %7.3f\n", V5VD / 1e3, I5VD / 1e3);
            System.out.printf("+5VA  %7.3f %7.3f\n", V5VA / 1e3, I5VA / 1e3);
            System.out.printf("-5V   %7.3f %7.3f\n", Vm5V / 1e3, Im5V / 1e3);
        }
    }

    public static class PowerBStatus extends BoardStatus {

        private static final long serialVersionUID = -2936950124927843267L;
        int V30V, I30V, V15V, I15V, Vm15V, Im15V, TECSetPoint, TECActual;

        @Override
        public void dump() {
            super.dump();
            System.out.printf("+30V  %7.3f %7.3f\n", V30V / 1e3, I30V / 1e3);
            System.out.printf("+15V  %7.3f %7.3f\n", V15V / 1e3, I15V / 1e3);
            System.out.printf("-15V  %7.3f %7.3f\n", Vm15V / 1e3, Im15V / 1e3);
            // The TEC set point and reading use the same offset and scale as the temperature.
            System.out.printf("TEC   %7.3f %7.3f\n", (TECSetPoint - 273150) / 1e3, (TECActual - 273150) / 1e3);
        }
    }

    public static class AD8X120Status extends BoardStatus {

        private static final long serialVersionUID = -3168912407885345768L;
        int status;

        @Override
        public void dump() {
            super.dump();
            System.out.printf("status %08X\n", status);
        }
    }

    public static class AD8X100Status extends BoardStatus {

        private static final long serialVersionUID = 5811084942281260759L;
        int status;

        @Override
        public void dump() {
            super.dump();
            System.out.printf("status %08X\n", status);
        }
    }

    public static class DriverStatus extends BoardStatus {

        private static final long serialVersionUID = 3602032819063285937L;
        int status;

        @Override
        public void dump() {
            super.dump();
            System.out.printf("status %08X\n", status);
        }
    }

    public static class BiasStatus extends BoardStatus {

        private static final long serialVersionUID = 7837103979251692628L;
        int status;
        /**
         * Eight channels each; index j is printed as channel j+1 by dump.
         */
        int[] lv = new int[8], hv = new int[8], lc = new int[8], hc = new int[8];

        @Override
        public void dump() {
            super.dump();
            System.out.printf("status %08X\n", status);
            for (int i = 0; i < 8; i++) {
                System.out.printf("LV%d %7.3f %7.3f    HV%d %7.3f %7.3f\n", i + 1, lv[i] / 1e3, lc[i] / 1e3, i + 1, hv[i] / 1e3, hc[i] / 1e3);
            }
        }
    }
    /**
     * One entry per slot index, null for NONE or SYSTEM slots.
     */
    BoardStatus[] boardStatus = new BoardStatus[12];

    public BoardType getBoardType(int i) {
        // Arithmetic shift keeps the sign: 0x70020105 gives 0x70 (BIAS), a top byte of FF gives -1
        // (SYSTEM), and other unknown codes throw IllegalArgumentException.
        int tt = boardTypes[i] >> 24;
        return BoardType.forType(tt);
    }

    public String getBoardRevision(int i) {
        // Bits 16-23 give a letter counted from 'A', and bits 8-15 and 0-7 give two numbers. For
        // example, 0x50020105 with build 455 gives "C 1.5.455".
        int rr = (boardTypes[i] & 0xff0000) >> 16;
        int mm = (boardTypes[i] & 0xff00) >> 8;
        int nn = (boardTypes[i] & 0xff);
        char c = Character.toChars(rr + 65)[0];
        return String.format("%c %d.%d.%d", c, mm, nn, buildNumber[i]);
    }

    /**
     * Returns matching slot indexes in ascending order, trimmed to the count found; the array is
     * empty when none match.
     */
    int[] findBoards(BoardType t) {
        int[] bn = new int[12];
        int n = 0;
        for (int i = 0; i < 12; i++) {
            if (getBoardType(i) == t) {
                bn[n++] = i;
            }
        }
        int[] b = new int[n];
        System.arraycopy(bn, 0, b, 0, n);
        return b;
    }

    public void checkRevisions() {
        // check Backplane REV
        int backplaneRev = (boardTypes[0] & 0x00ff0000) >> 16;
        // Revision byte 0 is letter A and 2 is C, so A stops construction and anything but C only
        // logs a warning.
        if (backplaneRev == 0) {
            log.fatal("FATAL ERROR cannot handle Backplane revision A");
            // Thrown as Error, so callers catching only Exception do not stop it.
            throw new Error("ReflexController cannot handle Backplane revision A");
        } else if (backplaneRev != 2) {
            log.warn("Non nominal backplane revision, only Rev C tested :" + getBoardRevision(0));
        }
        // The interface board is taken from index 1 and judged by build number alone.
        int interfaceBuild = buildNumber[1];
        if (interfaceBuild <= 430) {
            log.fatal("FATAL ERROR cannot handle interface build <= 430 : "+interfaceBuild);
            throw new Error("ReflexController cannot handle interface build <= 430 = "+interfaceBuild);
        } else if (interfaceBuild != 455) {
            log.warn("Non nominal interface build, only build 455 tested :" + getBoardRevision(1));
        }
        // Only the first POWER B found is checked; with none, indexing the empty array throws
        // ArrayIndexOutOfBoundsException.
        int pbindex = findBoards(BoardType.POWERB)[0];
        int pbRev = (boardTypes[pbindex] & 0x00ff0000) >> 16;
        // Revision 4 is letter E, so A to D are rejected and F or later only warn.
        if (pbRev < 4) {
            log.fatal("FATAL ERROR cannot handle POWER B revisions lower than E");
            throw new Error("ReflexController cannot handle POWER B revisions lower than E");
        } else if (pbRev != 4) {
            log.warn("Non nominal POWER B revision, only Rev E tested :" + getBoardRevision(pbindex));
        }
    }

    public void dump() {

        System.out.printf("error code %s\n", errorCode);
        System.out.printf("error source %s\n", errorSource);
        System.out.printf("error line %s\n", errorLine);
        System.out.printf("status index %s\n", statusIndex);
        System.out.printf("power state %s\n", powerState);
        for (int i = 0; i < 12; i++) {
            // Decoding a slot can throw IllegalArgumentException for an unknown type, ending the
            // dump early.
            System.out.printf("\n*** board %d type %s Rev. %s\n", i, getBoardType(i), getBoardRevision(i));
            BoardStatus bs = boardStatus[i];
            if (bs != null) {
                bs.dump();
            }
        }
    }

    public BoardType[] getBoardTypes() {
        // Same top-byte decoding as getBoardType, applied to all twelve indexes.
        BoardType[] tt = new BoardType[12];
        for (int i = 0; i < 12; i++) {
            int t = boardTypes[i] >> 24;
            tt[i] = BoardType.forType(t);
        }
        return tt;
    }
}
