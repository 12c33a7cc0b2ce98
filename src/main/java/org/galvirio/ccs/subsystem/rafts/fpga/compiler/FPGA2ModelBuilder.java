/*
 * Reads the whole source, turns an XML source into assembler text, and parses its lines into the
 * maps of a fresh builder; compile then builds the model from those maps in a fixed order.
 * Functions are numbered in source order and each gets 16 output words and 16 time words. The
 * routines are then laid out, and the pointers are resolved against the laid-out functions and
 * subroutines. Only after that are the instructions encoded, because they refer to both. The
 * memory map comes out as function outputs, function times, program words by address, then pointer
 * registers by address.
 */
package org.galvirio.ccs.subsystem.rafts.fpga.compiler;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import org.galvirio.ccs.subsystem.rafts.fpga.compiler.FPGA2Model.AddressAndValue;
import org.galvirio.ccs.subsystem.rafts.fpga.compiler.FPGA2Model.PointerInfo;
import org.galvirio.ccs.subsystem.rafts.fpga.compiler.FPGA2Model.PointerInfo.PointerKind;

/**
 * Compiles a sequencer source, in its assembler form ({@code .seq}) or its XML form, into an
 * {@link FPGA2Model}. The assembler form is made of sections of lines ({@code #} starts a
 * comment): {@code [constants]} ({@code name: value}, {@code clockperiod: 10 ns} setting the
 * clock), {@code [clocks]} ({@code name: bit}), {@code [pointers]} ({@code KIND name value}),
 * {@code [functions]} (a line {@code name:}, then {@code clocks: c1 c2 ...} and one line
 * {@code duration = v1 v2 ...} per slice), {@code [subroutines]} and {@code [mains]} (a line
 * {@code name:}, then instructions {@code CALL f [n]}, {@code JSR s [n]}, {@code RTS},
 * {@code END}, where a name {@code @p} reads pointer p and {@code n} is a count, a constant, a
 * pointer or {@code infinity}). The XML form holds the same lines as elements. Mains are laid
 * out from address 0, each at a multiple of 4, subroutines from 192, each at a multiple of 16.
 */
public class FPGA2ModelBuilder {

    /**
     * Used when there is neither a clock period argument nor a clockperiod constant.
     */
    private static final BigDecimal DEFAULT_CLOCK_PERIOD = BigDecimal.TEN;
    /** The clock cycles the board needs to start a function, and to fetch what follows it. */
    private static final int MIN_EDGE_SLICE = 2;
    private static final int SLICES = 16;
    private static final int FUNCTIONS = 16;
    private static final int POINTERS = 16;
    /**
     * The mains must fit in program addresses 0 to 191.
     */
    private static final int SUBROUTINES_START = 192;
    /**
     * That is 1022, so the subroutines may not reach the last two of the 1024 program words.
     */
    private static final int PROGRAM_END = FPGA2Model.PROGRAM_SIZE - 2;

    private final Map<String, String> constants = new LinkedHashMap<>();
    private final Map<String, String> channelBits = new LinkedHashMap<>();
    /**
     * For each function, its clock names in the order the 0/1 values follow on each slice line.
     */
    private final Map<String, List<String>> clocksOf = new LinkedHashMap<>();
    /**
     * For each function, its slices as the duration followed by one 0/1 value per clock.
     */
    private final Map<String, List<String[]>> slicesOf = new LinkedHashMap<>();
    /**
     * Holds both the subroutines and the mains, each instruction split into words; mainNames tells
     * which are mains.
     */
    private final Map<String, List<String[]>> routines = new LinkedHashMap<>();
    /**
     * Each entry is kind, name and value, kept as text until compile can resolve names.
     */
    private final List<String[]> pointerLines = new ArrayList<>();
    private final List<String> mainNames = new ArrayList<>();
    /**
     * Set by compile; compileFunction, layOut, encode and pointer read it.
     */
    private FPGA2Model model;

    public FPGA2Model compileFile(InputStream input) throws IOException {
        return compileFile(input, null);
    }

    /** Compiles the source for the given clock period (ns), or for its own when null. */
    public FPGA2Model compileFile(InputStream input, BigDecimal clockPeriod) throws IOException {
        // Decoded as UTF-8; a source whose first non-blank character is '<' is taken as XML.
        String text = new String(input.readAllBytes(), StandardCharsets.UTF_8);
        // A new builder per call keeps the maps of one source out of the next; this instance's own
        // maps are never filled.
        FPGA2ModelBuilder b = new FPGA2ModelBuilder();
        b.parse(text.stripLeading().startsWith("<") ? fromXml(text) : text);
        return b.compile(clockPeriod);
    }

    private static IllegalArgumentException error(String message) {
        return new IllegalArgumentException(message);
    }

    private void parse(String text) {
        String section = "";
        String block = null;
        String[] lines = text.split("\n");
        for (int n = 0; n < lines.length; n++) {
            // Everything from '#' on is dropped, then blank lines are skipped.
            String line = lines[n].replaceAll("#.*", "").strip();
            if (line.isEmpty()) {
                continue;
            }
            String[] words = line.split("\\s+");
            int colon = line.indexOf(':');
            String key = colon < 0 ? "" : line.substring(0, colon).strip();
            String value = colon < 0 ? "" : line.substring(colon + 1).strip();
            if (line.startsWith("[") && line.endsWith("]")) {
                // A section header closes the open block, so the lines that follow need a new
                // block name first.
                section = line.substring(1, line.length() - 1).strip();
                block = null;
            } else if (section.equals("constants") && colon > 0) {
                constants.put(key, value);
            } else if (section.equals("clocks") && colon > 0) {
                channelBits.put(key, value);
            } else if (section.equals("pointers") && words.length == 3) {
                pointerLines.add(words);
            } else if (colon == line.length() - 1 && words.length == 1 && !section.isEmpty()
                    && !(block != null && section.equals("functions") && key.equals("clocks") && !clocksOf.containsKey(block))) {
                // A "name:" line opens a block, except an empty "clocks:" line in a function that
                // has no clocks yet, which is read as that function's empty clock list instead.
                block = key;
                // put returns the earlier list when the name is taken. Functions have their own
                // map, but a subroutine and a main share one, so those two cannot have the same
                // name.
                if (section.equals("functions") ? slicesOf.put(block, new ArrayList<>()) != null : routines.put(block, new ArrayList<>()) != null) {
                    throw error("line " + (n + 1) + ": " + block + " is defined twice");
                }
                if (section.equals("mains")) {
                    mainNames.add(block);
                }
            } else if (block != null && section.equals("functions") && key.equals("clocks")) {
                // An empty list means each slice line holds only its duration.
                clocksOf.put(block, value.isEmpty() ? List.of() : Arrays.asList(value.split("\\s+")));
            } else if (block != null && section.equals("functions") && line.contains("=")) {
                // The line is split at its first '=': "40 ns = 1 0" gives the parts "40 ns", "1"
                // and "0".
                String[] slice = line.split("=", 2);
                List<String> parts = new ArrayList<>(List.of(slice[0].strip()));
                if (!slice[1].isBlank()) {
                    parts.addAll(Arrays.asList(slice[1].strip().split("\\s+")));
                }
                slicesOf.get(block).add(parts.toArray(new String[0]));
            } else if (block != null && (section.equals("subroutines") || section.equals("mains"))) {
                // Instructions are kept as words here and checked only in encode.
                routines.get(block).add(words);
            } else {
                // Reached by lines of an unknown section, lines before any block, and malformed
                // lines.
                throw error("line " + (n + 1) + ": cannot read \"" + line + "\" in section [" + section + "]");
            }
        }
    }

    private FPGA2Model compile(BigDecimal clockOverride) {
        model = new FPGA2Model();
        model.metadata.putAll(constants);
        String clock = constants.get("clockperiod");
        // An explicit period wins over the clockperiod constant, which wins over 10 ns.
        model.clockPeriod = clockOverride != null ? clockOverride : clock != null ? nanos(clock) : DEFAULT_CLOCK_PERIOD;
        // The metadata records the period actually used, so an override replaces the source's
        // text.
        model.metadata.put("clockperiod", clockOverride != null ? clockOverride.toPlainString() + " ns" : clock != null ? clock : "10 ns");
        channelBits.forEach((name, text) -> {
            int bit = Integer.parseInt(text);
            if (bit < 0 || bit > 31) {
                throw error("Channel " + name + " on bit " + bit + ": the output word has bits 0 to 31");
            }
            model.channels.put(name, bit);
        });
        List<AddressAndValue> outputs = new ArrayList<>();
        List<AddressAndValue> times = new ArrayList<>();
        // Function numbers follow the order of definition, since slicesOf keeps insertion order.
        for (Map.Entry<String, List<String[]>> f : slicesOf.entrySet()) {
            compileFunction(f.getKey(), f.getValue(), outputs, times);
        }
        // Must come before the pointers, because a SUBROUTINE pointer's value is a laid-out
        // subroutine address.
        layOut();
        // Each kind numbers its registers separately in source order: a second FUNCTION pointer
        // gets offset 1 and register 0x350001.
        int[] counts = new int[PointerKind.values().length];
        for (String[] p : pointerLines) {
            PointerKind kind = PointerKind.valueOf(p[0]);
            if (counts[kind.ordinal()] == POINTERS) {
                throw error("More than " + POINTERS + " pointers of kind " + kind);
            }
            int value = kind == PointerKind.FUNCTION ? lookUp(model.functions, p[2], "function")
                    : kind == PointerKind.SUBROUTINE ? lookUp(model.subroutines, p[2], "subroutine") : count(p[2]);
            model.pointerMap.put(p[1], new PointerInfo(kind, p[1], counts[kind.ordinal()]++, value));
        }
        List<AddressAndValue> program = new ArrayList<>();
        // Sorted by address, so the program words come out in increasing address order whatever
        // the encoding order.
        Map<Integer, int[]> byAddress = new java.util.TreeMap<>();
        for (String main : mainNames) {
            model.commands.add(encode(main, model.mains.get(main), byAddress));
        }
        for (Map.Entry<String, Integer> s : model.subroutines.entrySet()) {
            model.commands.add(encode(s.getKey(), s.getValue(), byAddress));
        }
        // Each routine's words go to consecutive addresses from its start; the padding left by
        // layOut is not written.
        byAddress.forEach((address, words) -> {
            for (int i = 0; i < words.length; i++) {
                program.add(new AddressAndValue(FPGA2Model.PROGRAM + address + i, words[i]));
            }
        });
        // Outputs, times, program, then sorted pointers keep the whole map in increasing address
        // order.
        model.memoryMap.addAll(outputs);
        model.memoryMap.addAll(times);
        model.memoryMap.addAll(program);
        model.pointerMap.values().stream().sorted((a, b) -> Integer.compare(a.getAddress(), b.getAddress()))
                .forEach(p -> model.memoryMap.add(new AddressAndValue(p.getAddress(), p.getValue())));
        return model;
    }

    private void compileFunction(String name, List<String[]> slices, List<AddressAndValue> outputs, List<AddressAndValue> times) {
        // The function's number is the count of functions compiled before it.
        int number = model.functions.size();
        if (number == FUNCTIONS) {
            throw error("More than " + FUNCTIONS + " functions");
        }
        if (slices.size() < 2) {
            throw error("Function " + name + " has " + slices.size() + " slice(s), a function needs at least two");
        }
        if (slices.size() > SLICES) {
            throw error("Function " + name + " has " + slices.size() + " slices, at most " + SLICES);
        }
        List<String> clocks = clocksOf.getOrDefault(name, List.of());
        // All 16 slices are written. Slices past the defined ones get output 0 and time 0, and
        // that 0 time ends the function.
        for (int s = 0; s < SLICES; s++) {
            int out = 0;
            long cycles = 0;
            if (s < slices.size()) {
                String[] slice = slices.get(s);
                if (slice.length != clocks.size() + 1) {
                    throw error("Function " + name + ", slice " + s + ": " + (slice.length - 1) + " values for " + clocks.size() + " clocks");
                }
                for (int i = 0; i < clocks.size(); i++) {
                    if (!slice[i + 1].matches("[01]")) {
                        throw error("Function " + name + ", slice " + s + ": a clock is 0 or 1, not " + slice[i + 1]);
                    } else if (slice[i + 1].equals("1")) {
                        // Each clock at 1 sets its channel's bit; an unknown clock name throws.
                        out |= 1 << lookUp(model.channels, clocks.get(i), "channel");
                    }
                }
                // Rounded half up to whole cycles: 25 ns at a 10 ns period is 2.5, giving 3
                // cycles. longValueExact throws when the result does not fit a long.
                cycles = nanos(slice[0]).divide(model.clockPeriod, 0, RoundingMode.HALF_UP).longValueExact();
                // With a 10 ns period, 15 ns rounds to 2 cycles and passes, while 14 ns gives 1
                // and fails.
                if (s == 0 && cycles < MIN_EDGE_SLICE) {
                    throw error("First slice of function " + name + " lasts " + cycles + " clock cycle(s), at least " + MIN_EDGE_SLICE + " are needed");
                }
                if (s == slices.size() - 1 && cycles < MIN_EDGE_SLICE) {
                    throw error("Last timeslice of function " + name + " lasts " + cycles + " clock cycle(s), at least " + MIN_EDGE_SLICE + " are needed");
                }
            }
            outputs.add(new AddressAndValue(FPGA2Model.FUNCTION_OUTPUTS + number * SLICES + s, out));
            times.add(new AddressAndValue(FPGA2Model.FUNCTION_TIMES + number * SLICES + s, (int) cycles));
        }
        model.functions.put(name, number);
    }

    /** Places the mains from 0 at multiples of 4, the subroutines from 192 at multiples of 16. */
    private void layOut() {
        int address = 0;
        for (String main : mainNames) {
            model.mains.put(main, address);
            // Rounded up to a multiple of 4: a main of 5 instructions takes 8 words.
            address += (routines.get(main).size() + 3) / 4 * 4;
        }
        if (address > SUBROUTINES_START) {
            throw error("The mains take " + address + " words, more than the " + SUBROUTINES_START + " before the subroutines");
        }
        address = SUBROUTINES_START;
        // Subroutines are placed in definition order, skipping the mains that share the routines
        // map.
        for (String s : routines.keySet()) {
            if (!mainNames.contains(s)) {
                model.subroutines.put(s, address);
                // Rounded up to a multiple of 16: a subroutine of 7 instructions takes 16 words.
                address += (routines.get(s).size() + 15) / 16 * 16;
            }
        }
        if (address > PROGRAM_END) {
            throw error("The subroutines end at " + address + ", past the program's " + PROGRAM_END + " words");
        }
    }

    private int[] encode(String routine, int address, Map<Integer, int[]> byAddress) {
        List<String[]> lines = routines.get(routine);
        boolean main = mainNames.contains(routine);
        // Only the last instruction is required to be END for a main or RTS for a subroutine.
        if (lines.isEmpty() || !lines.get(lines.size() - 1)[0].equals(main ? "END" : "RTS")) {
            throw error((main ? "Main " : "Subroutine ") + routine + " does not end with " + (main ? "END" : "RTS"));
        }
        int[] words = new int[lines.size()];
        for (int i = 0; i < words.length; i++) {
            String[] w = lines.get(i);
            String where = routine + ", instruction " + i + ": ";
            boolean call = w[0].equals("CALL");
            if (w.length == 1 && (w[0].equals("RTS") || w[0].equals("END"))) {
                // RTS encodes as 0xE0000000 and END as 0xF0000000, with no operands.
                words[i] = (w[0].equals("RTS") ? 0xE : 0xF) << 28;
                continue;
            } else if (!(call || w[0].equals("JSR")) || w.length < 2 || w.length > 3) {
                throw error(where + "no instruction " + String.join(" ", w));
            }
            boolean targetPointer = w[1].startsWith("@");
            // A pointer target is encoded as the register's offset; otherwise it is the function
            // number or the subroutine's program address.
            int target = targetPointer ? pointer(w[1], call ? PointerKind.FUNCTION : PointerKind.SUBROUTINE, where)
                    : call ? lookUp(model.functions, w[1], "function") : lookUp(model.subroutines, w[1], "subroutine");
            // Without a count, the call or jump runs once.
            String repeat = w.length > 2 ? w[2] : "1";
            boolean repeatPointer = repeat.startsWith("@");
            // A CALL has 23 count bits and a JSR 15; the bit just above them means for ever.
            int max = call ? 0x7FFFFF : 0x7FFF;
            int low = repeatPointer ? pointer(repeat, call ? PointerKind.REPEAT_FUNCTION : PointerKind.REPEAT_SUBROUTINE, where)
                    : repeat.equals("infinity") ? max + 1 : count(repeat);
            // Reads as low < 0, or low > max when not infinity; a repetition pointer's offset
            // always passes.
            if (low < 0 || low > max && !repeat.equals("infinity")) {
                throw error(where + repeat + " repetitions, at most " + max);
            }
            // The operation is 1 for CALL or 5 for JSR, plus 1 for a target pointer and 2 for a
            // repetition pointer: JSR @p @q gives 8.
            int op = (call ? 1 : 5) + (targetPointer ? 1 : 0) + (repeatPointer ? 2 : 0);
            // CALL f 3, with f being function 2, gives 0x12000003.
            words[i] = op << 28 | target << (call ? 24 : 16) | low;
        }
        byAddress.put(address, words);
        return words;
    }

    private int pointer(String ref, PointerKind kind, String where) {
        // The leading '@' is dropped before the look-up.
        PointerInfo p = model.pointerMap.get(ref.substring(1));
        // The kind must match the operand's place, so a REPEAT_FUNCTION pointer used as a CALL
        // target is refused.
        if (p == null || p.getKind() != kind) {
            throw error(where + ref.substring(1) + " is no " + kind + " pointer");
        }
        // The instruction holds the register's offset, not its compiled value, so changing the
        // register changes the program.
        return p.getOffset();
    }

    private static int lookUp(Map<String, Integer> names, String name, String what) {
        Integer v = names.get(name);
        if (v == null) {
            throw error("No " + what + " " + name);
        }
        return v;
    }

    /** A count written as a number or as a constant. */
    private int count(String text) {
        // A constant's name is replaced by its text; anything else must parse as an int or
        // NumberFormatException is thrown.
        return Integer.parseInt(constants.getOrDefault(text, text).strip());
    }

    /** A duration written {@code <number> [ns|us|ms|s]} or as a constant, in ns. */
    private BigDecimal nanos(String text) {
        String[] w = constants.getOrDefault(text, text).strip().split("\\s+");
        // The unit gives a power of ten to reach ns, with -1 marking an unknown unit: "1.5 us"
        // becomes 1500 ns.
        int scale = w.length < 2 || w[1].equals("ns") ? 0 : w[1].equals("us") ? 3 : w[1].equals("ms") ? 6 : w[1].equals("s") ? 9 : -1;
        if (scale < 0 || w.length > 2) {
            throw error("No duration " + text);
        }
        return new BigDecimal(w[0]).scaleByPowerOfTen(scale);
    }

    /** The assembler form of the XML form's elements. */
    private static String fromXml(String xml) throws IOException {
        // Each element writes its own section header before its lines; parse accepts the repeats,
        // since a header only resets the open block.
        StringBuilder out = new StringBuilder();
        try {
            Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
            for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
                if (!(n instanceof Element)) {
                    continue;
                }
                Element e = (Element) n;
                String name = e.getAttribute("name");
                switch (e.getTagName()) {
                    case "constant" -> out.append("[constants]\n").append(name).append(": ").append(e.getTextContent().strip()).append('\n');
                    case "clock" -> out.append("[clocks]\n").append(name).append(": ").append(e.getAttribute("bit")).append('\n');
                    case "pointer" -> out.append("[pointers]\n").append(e.getAttribute("kind")).append(' ').append(name).append(' ')
                            .append(e.getAttribute("value")).append('\n');
                    case "function" -> {
                        out.append("[functions]\n").append(name).append(":\nclocks: ").append(e.getAttribute("clocks")).append('\n');
                        for (Node s = e.getFirstChild(); s != null; s = s.getNextSibling()) {
                            if (s instanceof Element) {
                                // Each child gives a slice line from its duration attribute and
                                // its text, such as "40 ns = 1 0".
                                out.append(((Element) s).getAttribute("duration")).append(" = ").append(s.getTextContent().strip()).append('\n');
                            }
                        }
                    }
                    case "subroutine", "main" -> {
                        out.append(e.getTagName().equals("main") ? "[mains]\n" : "[subroutines]\n").append(name).append(":\n");
                        for (Node s = e.getFirstChild(); s != null; s = s.getNextSibling()) {
                            if (s instanceof Element) {
                                Element i = (Element) s;
                                // The tag, upper-cased, followed by the target and repeat
                                // attributes. An absent attribute is an empty string, which
                                // parse's strip and split drop, so an empty rts element becomes
                                // RTS.
                                out.append(i.getTagName().toUpperCase()).append(' ').append(i.getAttribute("target")).append(' ')
                                        .append(i.getAttribute("repeat")).append('\n');
                            }
                        }
                    }
                    default -> throw error("No element " + e.getTagName() + " in a sequencer");
                }
            }
        } catch (javax.xml.parsers.ParserConfigurationException | org.xml.sax.SAXException x) {
            // Malformed XML and parser set-up failures both reach the caller as an IOException.
            throw new IOException("Cannot read the XML sequencer: " + x.getMessage(), x);
        }
        return out.toString();
    }
}
