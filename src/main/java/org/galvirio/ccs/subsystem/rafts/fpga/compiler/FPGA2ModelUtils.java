package org.galvirio.ccs.subsystem.rafts.fpga.compiler;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;
import java.util.function.IntToLongFunction;

import org.galvirio.ccs.subsystem.rafts.fpga.compiler.FPGA2Model.PointerInfo;
import org.galvirio.ccs.subsystem.rafts.fpga.compiler.FPGA2Model.PointerInfo.PointerKind;

/**
 * What running a routine of a compiled sequencer takes, read from its memory map: clock cycles
 * and pixels (ADC triggers), with the pointers set to their compiled values or to the given
 * ones (a count for a repetition pointer, a function or subroutine name for the others).
 */
public class FPGA2ModelUtils {

    private final FPGA2Model model;
    private final Map<Integer, Integer> memory = new HashMap<>();

    public FPGA2ModelUtils(FPGA2Model model, Map<String, Object> pointerValues) {
        this.model = model;
        model.getMemoryMap().forEach(av -> memory.put(av.getAddress(), av.getValue()));
        pointerValues.forEach((name, v) -> {
            PointerInfo p = model.getPointerMap().get(name);
            if (p == null) {
                throw new IllegalArgumentException("No pointer " + name);
            }
            Integer value = v instanceof Number ? Integer.valueOf(((Number) v).intValue())
                    : (p.getKind() == PointerKind.FUNCTION ? model.getFunctionAddresses() : model.getSubroutineAddresses()).get(String.valueOf(v));
            if (value == null) {
                throw new IllegalArgumentException("No routine " + v + " for pointer " + name);
            }
            memory.put(p.getAddress(), value);
        });
    }

    /** The clock cycles that a main, a subroutine or a function takes. */
    public LongWithInfinity getClockCyclesForRoutine(String routine) {
        return run(routine, f -> {
            long cycles = 0;
            for (int s = 0; s < 16 && word(FPGA2Model.FUNCTION_TIMES + 16 * f + s) != 0; s++) {
                cycles += word(FPGA2Model.FUNCTION_TIMES + 16 * f + s);
            }
            return cycles;
        });
    }

    /** The pixels that a main, a subroutine or a function reads: the rises of the ADC trigger. */
    public LongWithInfinity getPixelsForRoutine(String routine) {
        return run(routine, f -> {
            long pixels = 0;
            int before = 0;
            for (int s = 0; s < 16 && word(FPGA2Model.FUNCTION_TIMES + 16 * f + s) != 0; s++) {
                int out = word(FPGA2Model.FUNCTION_OUTPUTS + 16 * f + s) >> FPGA2Model.ADC_TRIGGER_BIT & 1;
                pixels += out & ~before;
                before = out;
            }
            return pixels;
        });
    }

    private int word(int address) {
        return memory.getOrDefault(address, 0);
    }

    private LongWithInfinity run(String routine, IntToLongFunction perFunction) {
        Integer f = model.getFunctionAddresses().get(routine);
        if (f != null) {
            return new LongWithInfinity(perFunction.applyAsLong(f), false);
        }
        Integer address = model.getMainAddresses().containsKey(routine) ? model.getMainAddresses().get(routine) : model.getSubroutineAddresses().get(routine);
        if (address == null) {
            throw new IllegalArgumentException("No routine " + routine);
        }
        return run(address, perFunction, 0);
    }

    /** What the program does from the address to its return or end, as the board's instructions say. */
    private LongWithInfinity run(int address, IntToLongFunction perFunction, int depth) {
        if (depth > 16) {
            throw new IllegalStateException("Subroutines nested more than 16 deep at " + address);
        }
        LongWithInfinity total = new LongWithInfinity(0, false);
        for (int pc = address; pc < FPGA2Model.PROGRAM_SIZE; pc++) {
            int w = word(FPGA2Model.PROGRAM + pc);
            int op = w >>> 28;
            if (op < 1 || op > 8) {
                return total;
            }
            boolean call = op <= 4;
            int target = call ? w >> 24 & 0xF : w >> 16 & 0x3FF;
            if (op == 2 || op == 4 || op == 6 || op == 8) {
                target = word((call ? PointerKind.FUNCTION : PointerKind.SUBROUTINE).getBase() + (target & 0xF));
            }
            long repeat;
            boolean forever = false;
            if ((op - 1) % 4 >= 2) {
                repeat = word((call ? PointerKind.REPEAT_FUNCTION : PointerKind.REPEAT_SUBROUTINE).getBase() + (w & 0xF));
            } else {
                int flag = call ? 1 << 23 : 1 << 15;
                forever = (w & flag) != 0;
                repeat = w & (flag - 1);
            }
            LongWithInfinity once = call ? new LongWithInfinity(perFunction.applyAsLong(target), false) : run(target, perFunction, depth + 1);
            total = total.plus(forever ? new LongWithInfinity(0, once.getValue() > 0 || once.isInfinite()) : once.times(repeat));
        }
        return total;
    }

    /** A count that may be infinite. */
    public static class LongWithInfinity {

        private final long value;
        private final boolean infinite;

        LongWithInfinity(long value, boolean infinite) {
            this.value = value;
            this.infinite = infinite;
        }

        /** The count; meaningless when infinite. */
        public long getValue() {
            return value;
        }

        public boolean isInfinite() {
            return infinite;
        }

        LongWithInfinity plus(LongWithInfinity o) {
            return new LongWithInfinity(value + o.value, infinite || o.infinite);
        }

        LongWithInfinity times(long n) {
            return new LongWithInfinity(value * n, infinite && n > 0);
        }

        /** The count times a factor, such as clock cycles times the clock period. */
        public FloatWithInfinity times(BigDecimal factor) {
            return new FloatWithInfinity(infinite ? null : factor.multiply(BigDecimal.valueOf(value)));
        }

        @Override
        public String toString() {
            return infinite ? "infinity" : Long.toString(value);
        }
    }

    /** A number that may be infinite. */
    public static class FloatWithInfinity {

        private final BigDecimal value;

        FloatWithInfinity(BigDecimal value) {
            this.value = value;
        }

        /** The number, {@link Double#POSITIVE_INFINITY} when infinite. */
        public Number getValue() {
            return value == null ? (Number) Double.POSITIVE_INFINITY : value;
        }

        @Override
        public String toString() {
            return String.valueOf(getValue());
        }
    }
}
