/*
 * Provides console test commands for an AD7794 evaluation board, each one delegating to the
 * Ad7794Eval object created in the constructor. Enum arguments supply the numeric codes sent to
 * the device, while static blocks build reverse maps from each code to its lowercase enum name so
 * that values read back can be labelled. The sampling commands add up the value and its square
 * over the requested count and pass both sums to showStats for the mean and standard deviation.
 * Register and memory commands format raw values as hexadecimal text.
 */
package org.galvirio.ccs.drivers.ad;

import java.util.HashMap;
import java.util.Map;

import org.galvirio.ccs.command.annotations.Argument;
import org.galvirio.ccs.command.annotations.Command;
import org.galvirio.ccs.drivers.commons.DriverException;

/**
 * Commands for testing an AD7794 ADC evaluation board
 */

public class TestAd7794 {

    /**
     * Created inline rather than in a static block. Static initializers run in source order, so
     * this map exists before the block below fills it.
     */
    private final static Map<Integer, String> chanValues = new HashMap<>();
    /**
     * These final maps are each assigned once, in the static block that follows their enum.
     */
    private final static Map<Integer, String> cnvModeValues;
    private final static Map<Integer, String> rateValues;
    private final static Map<Integer, String> clockValues;
    private final static Map<Integer, String> gainValues;
    private final static Map<Integer, String> refsValues;
    private final static Map<Integer, String> calibValues;

    /**
     * Channel codes 0 to 7, passed straight to setChannel; chanValues maps them back for
     * showStatus, showChan and readAdc.
     */
    public enum ChanNames {
        AIN1(0),
        AIN2(1),
        AIN3(2),
        AIN4(3),
        AIN5(4),
        AIN6(5),
        TEMP(6),
        VDD(7);
        private final int value;

        ChanNames(int value) {
            this.value = value;
        }

        int getValue() {
            return value;
        }
    }

    static {
        // Maps each code to its lowercase name, for example 6 to "temp" and 7 to "vdd".
        for (ChanNames en : ChanNames.values()) {
            chanValues.put(en.getValue(), en.name().toLowerCase());
        }
    }

    /**
     * Conversion mode codes 0 to 7; cnvModeValues maps the code read from the device back to a
     * name.
     */
    public enum CnvModeNames {
        CONTINUOUS(0),
        SINGLE(1),
        IDLE(2),
        POWERDOWN(3),
        INTOFFCAL(4),
        INTGAINCAL(5),
        EXTOFFCAL(6),
        EXTGAINCAL(7);
        private final int value;

        CnvModeNames(int value) {
            this.value = value;
        }

        int getValue() {
            return value;
        }
    }

    static {
        cnvModeValues = new HashMap<>();
        for (CnvModeNames en : CnvModeNames.values()) {
            cnvModeValues.put(en.getValue(), en.name().toLowerCase());
        }
    }

    /**
     * Rate codes 1 to 15, with the digits after the leading R used as the Hz text. There is no
     * code 0, so showRate prints "unknown" for a code the map lacks.
     */
    public enum RateNames {
        R470(1),
        R242(2),
        R123(3),
        R62(4),
        R50(5),
        R39(6),
        R33(7),
        R19(8),
        R17(9),
        R16(10),
        R12(11),
        R10(12),
        R8(13),
        R6(14),
        R4(15);
        private final int value;

        RateNames(int value) {
            this.value = value;
        }

        int getValue() {
            return value;
        }
    }

    static {
        rateValues = new HashMap<>();
        for (RateNames en : RateNames.values()) {
            rateValues.put(en.getValue(), en.name().toLowerCase());
        }
    }

    public enum ClockNames {
        INTERNAL(0),
        INTAVAIL(1),
        EXTERNAL(2),
        EXTHALF(3);
        private final int value;

        ClockNames(int value) {
            this.value = value;
        }

        int getValue() {
            return value;
        }
    }

    static {
        clockValues = new HashMap<>();
        for (ClockNames en : ClockNames.values()) {
            clockValues.put(en.getValue(), en.name().toLowerCase());
        }
    }

    /**
     * Gain codes 0 to 7, each named X followed by the multiplier; showGain strips the first
     * character to print the factor.
     */
    public enum GainNames {
        X1(0),
        X2(1),
        X4(2),
        X8(3),
        X16(4),
        X32(5),
        X64(6),
        X128(7);
        private final int value;

        GainNames(int value) {
            this.value = value;
        }

        int getValue() {
            return value;
        }
    }

    static {
        gainValues = new HashMap<>();
        for (GainNames en : GainNames.values()) {
            gainValues.put(en.getValue(), en.name().toLowerCase());
        }
    }

    public enum RefsNames {
        EXT1(0),
        EXT2(1),
        INTERNAL(2);
        private final int value;

        RefsNames(int value) {
            this.value = value;
        }

        int getValue() {
            return value;
        }
    }

    static {
        refsValues = new HashMap<>();
        for (RefsNames en : RefsNames.values()) {
            refsValues.put(en.getValue(), en.name().toLowerCase());
        }
    }

    /**
     * Calibration kinds coded 0 to 3; an even code is an offset kind and an odd code a gain kind,
     * which is the bit that calibrate tests to choose its label.
     */
    public enum CalibNames {
        INTOFF(0),
        INTGAIN(1),
        EXTOFF(2),
        EXTGAIN(3);
        private final int value;

        CalibNames(int value) {
            this.value = value;
        }

        int getValue() {
            return value;
        }
    }

    static {
        calibValues = new HashMap<>();
        for (CalibNames en : CalibNames.values()) {
            calibValues.put(en.getValue(), en.name().toLowerCase());
        }
    }

    /**
     * Bit flags rather than sequential codes, so getOption can OR several together: CONFIG with
     * IMMED gives 5.
     */
    public enum OptionNames {
        CONFIG(1),
        SINGLE(2),
        IMMED(4);
        private final int value;

        OptionNames(int value) {
            this.value = value;
        }

        int getValue() {
            return value;
        }
    }

    /**
     * Two-state argument; each command turns it into a boolean by comparing it with ON.
     */
    public enum OnOff {
        OFF, ON
    };

    private final Ad7794Eval ad;

    /**
     * Only builds the evaluation board object; connecting to a board is left to connect.
     */
    public TestAd7794() throws DriverException {
        ad = new Ad7794Eval();
    }

    @Command(description = "Connect to a board")

    public void connect(@Argument(description = "Board index") int index) throws DriverException {
        ad.connect(index);
    }

    @Command(name = "initialize", description = "Initialize the chip")

    public void initialize() throws DriverException {
        ad.setupStandard();
    }

    @Command(name = "showstatus", description = "Show the status register")

    public String showStatus() throws DriverException {
        int status = ad.getStatus();
        // Decodes the status byte bit by bit: 0x80 set means not ready, 0x40 set means error, 0x20
        // set means no external reference, bit 3 selects the AD7794 or AD7795 label, and the low
        // three bits are the channel. For example 0x0E gives "ready, no error, extref, AD7794,
        // chan = temp".
        return String.format("Status: %sready, %serror, %sextref, %s, chan = %s", (status&0x80) == 0 ? "" : "not ", (status&0x40) != 0 ? "" : "no ", (status&0x20) == 0 ? "" : "no ", (status&8) != 0 ? "AD7794" : "AD7795", chanValues.get(status&7));
    }

    @Command(name = "setchannel", description = "Set the channel")

    public void setChan(@Argument(name = "chan", description = "Channel name") ChanNames chan) throws DriverException {
        ad.setChannel(chan.getValue());
    }

    @Command(name = "showchannel", description = "Show the channel")

    public String showChan() throws DriverException {
        int chan = ad.getChannel();
        return String.format("Channel = %s (%s)", chan, chanValues.get(chan));
    }

    @Command(name = "setconversion", description = "Set the conversion mode")

    public void setConv(@Argument(name = "mode", description = "Conversion mode") CnvModeNames mode) throws DriverException {
        ad.setConvMode(mode.getValue());
    }

    @Command(name = "showconversion", description = "Show the conversion mode")

    public String showConv() throws DriverException {
        int mode = ad.getConvMode();
        return String.format("Conversion mode = %s (%s)", mode, cnvModeValues.get(mode));
    }

    @Command(name = "setrate", description = "Set the conversion rate")

    public void setRate(@Argument(name = "rate", description = "Conversion rate") RateNames rate) throws DriverException {
        ad.setConvRate(rate.getValue());
    }

    @Command(name = "showrate", description = "Show the conversion rate")

    public String showRate() throws DriverException {
        int rate = ad.getConvRate();
        String rateName = rateValues.get(rate);
        // substring(1) drops the leading "r" of the rate name, so code 1 ("r470") prints as "470
        // Hz".
        return String.format("Conversion rate = %s (%s)", rate, rateName == null ? "unknown" : rateName.substring(1)+" Hz");
    }

    @Command(name = "setclock", description = "Set the clock source")

    public void setClock(@Argument(name = "clock", description = "Clock source") ClockNames clock) throws DriverException {
        ad.setClockSource(clock.getValue());
    }

    @Command(name = "showclock", description = "Show the clock source")

    public String showClock() throws DriverException {
        int clock = ad.getClockSource();
        return String.format("Clock source = %s (%s)", clock, clockValues.get(clock));
    }

    @Command(name = "setgain", description = "Set the gain")

    public void setGain(@Argument(name = "gain", description = "The gain name") GainNames gain) throws DriverException {
        ad.setGain(gain.getValue());
    }

    @Command(name = "showgain", description = "Show the gain")

    public String showGain() throws DriverException {
        int gain = ad.getGain();
        // Code 3 maps to "x8", and dropping its first character prints "8x".
        return String.format("ADC gain = %s (%sx)", gain, gainValues.get(gain).substring(1));
    }

    @Command(name = "setreference", description = "Set the reference source")

    public void setReference(@Argument(name = "source", description = "Reference source") RefsNames source) throws DriverException {
        ad.setRefSelect(source.getValue());
    }

    @Command(name = "showreference", description = "Show the reference source")

    public String showRefsel() throws DriverException {
        int refs = ad.getRefSelect();
        return String.format("Reference source = %s (%s)", refs, refsValues.get(refs));
    }

    @Command(name = "setrefdet", description = "Set reference detection")

    public void setRefdet(@Argument(name = "state", description = "State to set") OnOff det) throws DriverException {
        ad.setRefDetect(det == OnOff.ON);
    }

    @Command(name = "showrefdet", description = "Show reference detection state")

    public String showRefdet() throws DriverException {
        return String.format("Reference detection is %s", onOff(ad.isRefDetect()));
    }

    @Command(name = "setbuffered", description = "Set buffered mode state")

    public void setBuff(@Argument(name = "state", description = "State to set") OnOff on) throws DriverException {
        ad.setBuffered(on == OnOff.ON);
    }

    @Command(name = "showbuffered", description = "Show buffered mode state")

    public String showBuff() throws DriverException {
        return String.format("Buffered mode is %s", onOff(ad.isBuffered()));
    }

    @Command(name = "setunipolar", description = "Set unipolar state")

    public void setUnipol(@Argument(name = "state", description = "State to set") OnOff on) throws DriverException {
        ad.setUnipolar(on == OnOff.ON);
    }

    @Command(name = "showunipolar", description = "Show unipolar state")

    public String showUnipol() throws DriverException {
        return String.format("Unipolar mode is %s", onOff(ad.isUnipolar()));
    }

    @Command(name = "setswitch", description = "Set the power switch")

    public void setSwitch(@Argument(name = "state", description = "Switch state") OnOff on) throws DriverException {
        ad.setPowerSwitch(on == OnOff.ON);
    }

    @Command(name = "showswitch", description = "Show the power switch")

    public String showSwitch() throws DriverException {
        return String.format("Power switch is %s", onOff(ad.isPowerSwitch()));
    }

    @Command(name = "readadc", description = "Read an ADC")

    public String readAdc(@Argument(name = "chan", description = "Channel number") int chan, @Argument(name = "count", description = "Sample count") int count, @Argument(name = "optns", description = "Option names") OptionNames... optns) throws DriverException {
        // With no options given the combined value is 0; the same option bits are used for every
        // sample.
        int option = getOption(optns);
        double sum = 0;
        double sumsq = 0;
        for (int j = 0; j < count; ++j) {
            double value = ad.readAdc(chan, option);
            sum += value;
            sumsq += value * value;
        }
        // The label uses the channel name looked up from chanValues, so channel 1 is shown as "Raw
        // ain2".
        return showStats("Raw "+chanValues.get(chan), count, sum, sumsq);
    }

    @Command(name = "readtemp", description = "Read the chip temperature")

    public String readTemp(@Argument(name = "count", description = "Sample count") int count, @Argument(name = "optns", description = "Option names") OptionNames... optns) throws DriverException {
        int option = getOption(optns);
        double sum = 0;
        double sumsq = 0;
        for (int j = 0; j < count; ++j) {
            double value = ad.readTemperature(option);
            sum += value;
            sumsq += value * value;
        }
        return showStats("Temperature", count, sum, sumsq);
    }

    @Command(name = "readvdd", description = "Read the chip VDD")

    public String ReadVdd(@Argument(name = "count", description = "Sample count") int count, @Argument(name = "optns", description = "Option names") OptionNames... optns) throws DriverException {
        int option = getOption(optns);
        double sum = 0;
        double sumsq = 0;
        for (int j = 0; j < count; ++j) {
            double value = ad.readVdd(option);
            sum += value;
            sumsq += value * value;
        }
        return showStats("Voltage", count, sum, sumsq);
    }

    @Command(name = "readtherm", description = "Read the thermistor")

    public String readTherm(@Argument(name = "count", description = "Sample count") int count, @Argument(name = "optns", description = "Option names") OptionNames... optns) throws DriverException {
        int option = getOption(optns);
        // The thermistor is set up once before sampling and cleaned up once after the loop; the
        // cleanup runs only when every read in the loop returns without throwing.
        ad.setupThermistor();
        double sum = 0;
        double sumsq = 0;
        for (int j = 0; j < count; ++j) {
            double value = ad.readThermistor(option);
            sum += value;
            sumsq += value * value;
        }
        ad.cleanupThermistor();
        return showStats("Thermistor", count, sum, sumsq);
    }

    @Command(name = "calibrate", description = "Perform a calibration")

    public String calibrate(@Argument(name = "chan", description = "Channel number") int chan, @Argument(name = "type", description = "Calibration type") int type) throws DriverException {
        int value = ad.calibrate(chan, type);
        // Only the low bit of type picks the label, so types 0 and 2 report an offset value and 1
        // and 3 a scale value.
        return String.format("New %s value = %s", (type&1) == 0 ? "offset" : "scale", value);
    }

    @Command(name = "showcalib", description = "Show calibration values")

    public String showCalib(@Argument(name = "chan", description = "Channel number") int chan) throws DriverException {
        int[] value = ad.getCalibration(chan);
        // getCalibration returns an array with the offset at index 0 and the scale at index 1.
        return String.format("Offset = %s, scale = %s", value[0], value[1]);
    }

    /**
     * Register names indexed by register number 0 to 7, each exactly four characters so the
     * columns line up.
     */
    private static final String[] regName = new String[]{"STAT", "MODE", "CONF", "DATA", " ID ", " IO ", "OFFS", "FSCL"};

    /**
     * First line of bit-field labels for each register, eight fields per line; an empty string
     * means no layout is printed.
     */
    private static final String[] regDesc0 = new String[]{"| ~RDY |  ERR |NOXREF|  --  | 7794 | CHAN2| CHAN1| CHAN0|",
                                                          "| MOD2 | MOD1 | MOD0 |  PSW |  --  |  --  |AMPCOM|  --  |",
                                                          "|VBIAS1|VBIAS0|BRNOUT|UNIPOL| BOOST| GAIN2| GAIN1| GAIN0|",
                                                          "",
                                                          "",
                                                          "|  --  |DIOENA|IODAT2|IODAT1|CSDIR1|CSDIR0|CSENA1|CSENA0|",
                                                          "",
                                                          ""};

    /**
     * Second line of bit-field labels for the registers that need one; showRegs prints it only
     * when it is non-empty.
     */
    private static final String[] regDesc1 = new String[]{"",
                                                          "| CLK1 | CLK0 |  --  |CHPDIS| FRS3 | FRS2 | FRS1 | FRS0 |",
                                                          "|RFSEL1|RFSEL0|REFDET|BUFFRD| CHAN3| CHAN2| CHAN1| CHAN0|",
                                                          "",
                                                          "",
                                                          "",
                                                          "",
                                                          ""};

    @Command(name = "showregs", description = "Show all register values")

    public String showRegs() throws DriverException {
        StringBuilder st = new StringBuilder();
        // Register sizes are in bytes, and each byte takes two hexadecimal digits.
        int[] regSize = ad.getRegSizes();
        for (int j = 0; j < 8; ++j) {
            int value = ad.readRegister(j);
            int size = 2*regSize[j];
            // The doubled percent signs survive this first format call as single ones, yielding a
            // second format string; a 2-byte register gives "%d (%s): %s%04x  %s".
            String fmt = String.format("%%d (%%s): %%s%%0%sx  %%s", size);
            if (j > 0) st.append('\n');
            // Cutting the six-space string by the digit count right-aligns every value in a
            // six-character column: a 1-byte register gets four spaces, a 3-byte register none.
            st.append(String.format(fmt, j, regName[j], "      ".substring(size), value, regDesc0[j]));
            // The indent places the second label line under the first, past the number, name and
            // value columns.
            if (!regDesc1[j].isEmpty()) st.append(String.format("\n                  %s", regDesc1[j]));
        }
        return st.toString();
    }

    @Command(name = "readregister", description = "Read a register")

    public String readReg(@Argument(name = "regnum", description = "Register number") int regnum) throws DriverException {
        // Masking keeps the index into getRegSizes within 0 to 7, so 9 reads register 1 and is
        // also shown as register 1.
        regnum &= 7;
        // Width is set from the register size, so a 3-byte register prints as six hex digits with
        // leading zeros.
        String fmt = String.format("Register %%s: %%0%sx", 2*ad.getRegSizes()[regnum]);
        return String.format(fmt, regnum, ad.readRegister(regnum));
    }

    @Command(name = "writeregister", description = "Write a register")

    public void writeReg(@Argument(name = "regnum", description = "Register number") int regnum, @Argument(name = "value", description = "Value to write") int value) throws DriverException {
        ad.writeRegister(regnum, value);
    }

    @Command(name = "reset", description = "Set the reset state")

    public void reset(@Argument(name = "state", description = "Reset state") OnOff on) throws DriverException {
        ad.setReset(on == OnOff.ON);
    }

    @Command(name = "readmemory", description = "Read memory")

    private String readMemory(@Argument(name = "addr", description = "Memory address") int addr, @Argument(name = "count", description = "Number of bytes") int count, @Argument(name = "timeout", description = "Timeout (ms)") int timeout) throws DriverException {
        // The buffer holds the requested count, but only the byte count returned by readMemory is
        // shown.
        byte[] data = new byte[count];
        return dispData(addr, data, ad.readMemory(addr, data, timeout));
    }

    @Command(name = "writememory", description = "Write memory")

    private void writeMemory(@Argument(name = "addr", description = "Memory address") int addr, @Argument(name = "data", description = "Date to write") byte... data) throws DriverException {
        ad.writeMemory(addr, data);
    }

    @Command(name = "load", description = "Load memory from a file")

    public void load(@Argument(name = "file", description = "File name") String fileName, @Argument(name = "force", description = "Whether to force the load") boolean force) throws DriverException {
        ad.load(fileName, force);
    }

    @Command(name = "setdebug", description = "Set debug state on or off")

    public void setDelay(@Argument(name = "state", description = "Debug state") OnOff state) throws DriverException {
        ad.setDebug(state == OnOff.ON);
    }

    /**
     * ORs the flag values of all given options together; an empty array yields 0.
     */
    private int getOption(OptionNames[] optns) {
        int option = 0;
        for (OptionNames optn : optns) {
            option |= optn.getValue();
        }
        return option;
    }

    /**
     * Uses the population variance, the mean of the squares minus the square of the mean. For
     * samples 1, 2 and 3: sum 6, sumsq 14, mean 2, variance 14/3 minus 4, about 0.667, giving a
     * sigma of about 0.8165.
     */
    private static String showStats(String name, int count, double sum, double sumsq) {
        // A count of 0 makes this 0/0, so the mean prints as NaN.
        double mean = sum/count;
        double sigsq = sumsq/count - mean*mean;
        // Rounding can make the variance slightly negative when all samples are equal, so values
        // at or below zero give a sigma of 0 instead of NaN from the square root.
        double sigma = sigsq <= 0 ? 0 : Math.sqrt(sigsq);
        return String.format("%s: mean = %.7g, sigma = %.7g", name, mean, sigma);
    }

    /**
     * Prints 16 bytes per line, each line starting with the four-digit hex address of its first
     * byte. For example, 20 bytes from address 0x100 give a "0100:" line with 16 bytes and a
     * "0110:" line with 4.
     */
    private static String dispData(int addr, byte[] data, int count) {
        StringBuilder sb = new StringBuilder();
        for (int j = 0; j < count; ++j) {
            if ((j&0xf) == 0) {
                if (j != 0) sb.append('\n');
                sb.append(String.format("%04x:", addr+j));
            }
            // Masking with 0xff prints negative bytes as two unsigned digits, so -1 appears as ff.
            sb.append(String.format(" %02x", data[j]&0xff));
        }
        return sb.toString();
    }

    private static String onOff(boolean on) {
        return on ? "on" : "off";
    }
}
