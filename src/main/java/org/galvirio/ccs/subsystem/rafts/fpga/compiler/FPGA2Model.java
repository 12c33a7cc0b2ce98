package org.galvirio.ccs.subsystem.rafts.fpga.compiler;

import java.io.Serializable;
import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;

/**
 * A compiled sequencer program of a REB board's FPGA: its names (constants, output channels,
 * functions, subroutines, mains, pointers) and the memory map that loads it into the board.
 * <p>
 * The memory map: function {@code f} (0 to 15), slice {@code s} (0 to 15) has its output word
 * (bit {@code n} drives channel {@code n}) at {@code 0x100000 + 16 f + s} and its length in clock
 * cycles at {@code 0x200000 + 16 f + s}, a length 0 ending the function. The program is 1024
 * instruction words from {@code 0x300000}; {@code 0x340000} holds the program address where a
 * start begins. The pointers of each kind are 16 registers: functions from {@code 0x350000},
 * function repetitions from {@code 0x360000}, subroutines from {@code 0x370000}, subroutine
 * repetitions from {@code 0x380000}. An instruction word has its operation in bits 28 to 31:
 * <ul>
 * <li>1 call function (bits 24 to 27) with repetitions (bits 0 to 22, bit 23 for ever); 2 the
 * same with the function of a function pointer (bits 24 to 27); 3 a function with the
 * repetitions of a repetition pointer (bits 0 to 3); 4 both from pointers;</li>
 * <li>5 jump to the subroutine at a program address (bits 16 to 25) with repetitions (bits 0 to
 * 14, bit 15 for ever); 6 the same with a subroutine pointer (bits 16 to 19); 7 a subroutine
 * with a repetition pointer (bits 0 to 3); 8 both from pointers;</li>
 * <li>14 return from a subroutine; 15 end of the program.</li>
 * </ul>
 */
public class FPGA2Model implements Serializable {

    private static final long serialVersionUID = 1L;
    public static final int FUNCTION_OUTPUTS = 0x100000;
    public static final int FUNCTION_TIMES = 0x200000;
    public static final int PROGRAM = 0x300000;
    public static final int START_ADDRESS = 0x340000;
    public static final int PROGRAM_SIZE = 1024;
    /** The bit of the output word that triggers the ADCs, one pixel. */
    public static final int ADC_TRIGGER_BIT = 12;

    final Map<String, String> metadata = new LinkedHashMap<>();
    final Map<String, Integer> channels = new LinkedHashMap<>();
    final Map<String, Integer> functions = new LinkedHashMap<>();
    final Map<String, Integer> subroutines = new LinkedHashMap<>();
    final Map<String, Integer> mains = new LinkedHashMap<>();
    final Map<String, PointerInfo> pointerMap = new LinkedHashMap<>();
    final List<int[]> commands = new ArrayList<>();
    final List<AddressAndValue> memoryMap = new ArrayList<>();
    BigDecimal clockPeriod;

    /** The constants of the source, as written, and {@code clockperiod}. */
    public Map<String, String> getMetadata() {
        return metadata;
    }

    public String getMetadata(String name) {
        return metadata.get(name);
    }

    /** The output channels, by name: their bit in the output word. */
    public Map<String, Integer> getChannels() {
        return channels;
    }

    /** The functions, by name: their number. */
    public Map<String, Integer> getFunctionAddresses() {
        return functions;
    }

    /** The subroutines, by name: their program address. */
    public Map<String, Integer> getSubroutineAddresses() {
        return subroutines;
    }

    /** The mains, by name: their program address, where a start begins. */
    public Map<String, Integer> getMainAddresses() {
        return mains;
    }

    public List<PointerInfo> getPointers() {
        return new ArrayList<>(pointerMap.values());
    }

    public Map<String, PointerInfo> getPointerMap() {
        return pointerMap;
    }

    /** The instruction words of each main, then of each subroutine. */
    public List<int[]> getCommands() {
        return commands;
    }

    /** The words to write into the board, by increasing address. */
    public List<AddressAndValue> getMemoryMap() {
        return memoryMap;
    }

    /** The clock period, in ns. */
    public BigDecimal getClockPeriod() {
        return clockPeriod;
    }

    /** The CRC-32 of the memory map, each address then value as four bytes. */
    public long computeCheckSum() {
        CRC32 crc = new CRC32();
        ByteBuffer b = ByteBuffer.allocate(8);
        for (AddressAndValue av : memoryMap) {
            b.clear();
            crc.update(b.putInt(av.address).putInt(av.value).array());
        }
        return crc.getValue();
    }

    /** One word of the memory map. */
    public static class AddressAndValue implements Serializable {

        private static final long serialVersionUID = 1L;
        private final int address;
        private final int value;

        AddressAndValue(int address, int value) {
            this.address = address;
            this.value = value;
        }

        public int getAddress() {
            return address;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * A pointer: a register that the program reads a function, a subroutine or a number of
     * repetitions from, so that it can be changed without loading the program again.
     */
    public static class PointerInfo implements Serializable {

        private static final long serialVersionUID = 1L;

        public enum PointerKind {
            FUNCTION(0x350000), REPEAT_FUNCTION(0x360000), SUBROUTINE(0x370000), REPEAT_SUBROUTINE(0x380000);

            private final int base;

            PointerKind(int base) {
                this.base = base;
            }

            /** The address of the first register of this kind. */
            public int getBase() {
                return base;
            }
        }

        private final PointerKind kind;
        private final String name;
        private final int offset;
        private final int value;

        PointerInfo(PointerKind kind, String name, int offset, int value) {
            this.kind = kind;
            this.name = name;
            this.offset = offset;
            this.value = value;
        }

        public PointerKind getKind() {
            return kind;
        }

        public String getName() {
            return name;
        }

        /** The register's number among those of its kind. */
        public int getOffset() {
            return offset;
        }

        /** The register's address in the board. */
        public int getAddress() {
            return kind.base + offset;
        }

        /** The value compiled: a function number, a subroutine address or a count. */
        public int getValue() {
            return value;
        }

        @Override
        public String toString() {
            return "PointerInfo{kind=" + kind + ", name=" + name + ", address=" + offset + ", value=" + value + "}";
        }
    }
}
