/*
 * Writes sequencer tables into board registers through BaseSet, either with the typed write
 * methods or by parsing text commands. loadCommand splits one line into a command word and
 * integers and dispatches to the matching write method; loadFile feeds it each non-comment line of
 * a file in order. sliceCount holds the last slice count written, so loadFile can reset it, load
 * the file and report it. It stays 0 when the file has no slices command.
 */
package org.galvirio.ccs.drivers.rcm;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

/**
 * Loading of the RCM sequencer: output line values and times of each function (up to 16
 * slices), the program (version 1 and later) or stack (version 0), the data source and the
 * slice count.
 *
 * Text commands, one a line (loadCommand, loadFile): "lines func v0 v1...", "times func t0
 * t1...", "stack v0 v1...", "exec addr func count", "end addr", "source n" and "slices n".
 */
public class SequencerUtils {

    public static final int REG_SEQ_LINES = 0x100000;
    public static final int REG_SEQ_TIMES = 0x200000;
    public static final int REG_SEQ_VERSION = 0x300000;
    public static final int REG_SEQ_SOURCE = 0x300001;
    public static final int REG_SEQ_SLICES = 0x300002;
    public static final int REG_SEQ_PROGRAM = 0x340000;
    public static final int REG_SEQ_STACK = 0x350000;
    public static final int SLICES_PER_FUNC = 16;
    private static final int OP_EXEC = 1;
    private static final int OP_END = 0xe;

    private final BaseSet bss;
    private int sliceCount;

    public SequencerUtils(BaseSet bss) {
        this.bss = bss;
    }

    public int getVersion() throws RcmException {
        return bss.read(REG_SEQ_VERSION);
    }

    public void writeLines(int func, int[] values) throws RcmException {
        // Each function owns a block of 16 registers, so function 2's line values start at
        // 0x100000 + 32 = 0x100020. checkFunc rejects more values than fit in the block.
        bss.write(REG_SEQ_LINES + SLICES_PER_FUNC * checkFunc(func, values), values);
    }

    public void writeTimes(int func, int[] values) throws RcmException {
        bss.write(REG_SEQ_TIMES + SLICES_PER_FUNC * checkFunc(func, values), values);
    }

    public void writeStack(int[] values) throws RcmException {
        bss.write(REG_SEQ_STACK, values);
    }

    public void writeDataSource(int source) throws RcmException {
        bss.write(REG_SEQ_SOURCE, source);
    }

    /** Program word at addr: run function func count times. */
    public void writeProgExec(int addr, int func, int count) throws RcmException {
        // Word layout: opcode in bits 28-31, function in bits 24-27, count in the low 24 bits. For
        // example, addr 3, function 2, count 1000 writes 0x120003E8 to 0x340003. func and count
        // are masked, so larger values lose their high bits.
        bss.write(REG_SEQ_PROGRAM + addr, (OP_EXEC << 28) | ((func & 0xf) << 24) | (count & 0xffffff));
    }

    public void writeProgEnd(int addr) throws RcmException {
        // The end word has opcode 0xE in the top four bits, giving 0xE0000000.
        bss.write(REG_SEQ_PROGRAM + addr, OP_END << 28);
    }

    public void writeSliceCount(int count) throws RcmException {
        bss.write(REG_SEQ_SLICES, count);
        sliceCount = count;
    }

    public void loadCommand(String command) throws RcmException {
        // An empty command splits into one empty word, finds no numbers and falls through to the
        // unknown-command error.
        String[] words = command.trim().split("\\s+");
        int[] nums = new int[words.length - 1];
        try {
            for (int j = 1; j < words.length; j++) {
                // Long.decode accepts decimal, 0x or # hex and leading-zero octal, with a sign.
                // The cast keeps the low 32 bits, so 0xFFFFFFFF becomes -1.
                nums[j - 1] = (int) (long) Long.decode(words[j]);
            }
        } catch (NumberFormatException e) {
            throw new RcmException("Invalid number in sequencer command: " + command);
        }
        // For lines and times the first number is the function and the rest are the values; stack
        // uses all the numbers.
        int[] rest = nums.length > 0 ? java.util.Arrays.copyOfRange(nums, 1, nums.length) : nums;
        switch (words[0].toLowerCase()) {
        case "lines":
            writeLines(first(nums, command), rest);
            break;
        case "times":
            writeTimes(first(nums, command), rest);
            break;
        case "stack":
            writeStack(nums);
            break;
        case "exec":
            checkCount(nums, 3, command);
            writeProgExec(nums[0], nums[1], nums[2]);
            break;
        case "end":
            checkCount(nums, 1, command);
            writeProgEnd(nums[0]);
            break;
        case "source":
            checkCount(nums, 1, command);
            writeDataSource(nums[0]);
            break;
        case "slices":
            checkCount(nums, 1, command);
            writeSliceCount(nums[0]);
            break;
        default:
            throw new RcmException("Unknown sequencer command: " + command);
        }
    }

    /** Loads the commands of a file (blank lines and '#' comments skipped); returns the slice count. */
    public int loadFile(String fileName) throws RcmException, IOException {
        // Reset so that the return value reflects only this file's slices command, or 0 if it has
        // none.
        sliceCount = 0;
        try (BufferedReader rdr = new BufferedReader(new FileReader(fileName))) {
            String line;
            while ((line = rdr.readLine()) != null) {
                // Everything from the first '#' is dropped, so numbers in a file can't use the '#'
                // hex prefix. Commands are applied as they are read, so an error stops the load
                // with the earlier lines already written.
                line = line.replaceFirst("#.*", "").trim();
                if (!line.isEmpty()) {
                    loadCommand(line);
                }
            }
        }
        return sliceCount;
    }

    private static int checkFunc(int func, int[] values) throws RcmException {
        // Function numbers run 0-15, matching the 4-bit function field of a program word.
        if (func < 0 || func >= 16 || values.length > SLICES_PER_FUNC) {
            throw new RcmException("Invalid function number or slice count");
        }
        return func;
    }

    private static int first(int[] nums, String command) throws RcmException {
        if (nums.length < 1) {
            throw new RcmException("Missing function number: " + command);
        }
        return nums[0];
    }

    private static void checkCount(int[] nums, int count, String command) throws RcmException {
        if (nums.length != count) {
            throw new RcmException("Wrong number of values: " + command);
        }
    }
}
