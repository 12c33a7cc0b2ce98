package org.galvirio.ccs.drivers.lighthouse;

import java.time.Duration;
import java.time.Instant;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.DoubleStream;
import java.util.stream.IntStream;
import java.util.stream.LongStream;
import java.util.stream.Stream;

import org.galvirio.ccs.drivers.commons.DriverException;
import org.galvirio.ccs.utilities.logging.Logger;

/**
 * Implementation of the Hardware interface for devices which respond to a simple ASCII
 * serial interface.
 */
public class ASCIIModbus implements Hardware {

    private static final Logger log = Logger.getLogger("org.galvirio.ccs.drivers.lighthouse");
    private final Transport transport;	
    private final Duration timeout;
	private final boolean debug;
	/**
	 * Maps location register values onto location strings. The cache is populated
	 * as new ones are encountered.
	 */
	private final Map<Integer,String> locationMap = new HashMap<>();


    /**
     * Every request goes to slave MODBUS_SLAVENO and waits at most timeout for each reply. The
     * debug flag turns on logging of frames and decoded values.
     */
    public ASCIIModbus(Transport transport, Duration timeout, boolean debug) {
        this.transport = transport;
        this.timeout = timeout;
		this.debug = debug;
    }

    @Override
    public void close() throws DriverException {
        transport.close();
    }

    //
    // Modbus primitives using ASCII transmission mode.
    //
    /**
     * Modbus slave number of the device.
     */
    private static final int MODBUS_SLAVENO = 1;
    /**
     * These are the standard Modbus function codes: 3 reads holding registers, 4 reads input
     * registers and 6 writes one holding register.
     */
    private static final int MODBUS_READ_HOLDING = 3;
    private static final int MODBUS_READ_INPUT = 4;
    private static final int MODBUS_WRITE_HOLDING = 6;
    /**
     * Same register as LOCATION_TABLE_ADDRESS (0xc7 = 199). Each location entry is
     * LOCATION_ENTRY_NUMREG registers long.
     */
    private static final int LOCATION_STRINGS_ADDRESS = 199;

    @Override
    public String readDeviceModel() throws DriverException {
        if (debug) {
			log.debug("Reading model.");
		}
        // Eight registers give up to 16 characters, with NUL bytes dropped.
        return getString(readRegisters(MODBUS_SLAVENO, MODBUS_READ_HOLDING, 14, 8));
    }

    @Override
    public int readDeviceMapVersion() throws DriverException {
        if (debug) {
			log.debug("Reading map version.");
		}
        return getShorts(readRegisters(MODBUS_SLAVENO, MODBUS_READ_HOLDING, 0, 1))[0];
    }

    @Override
    public Set<DeviceFlag> readDeviceFlags() throws DriverException {
        if (debug) {
			log.debug("Reading device flags.");
		}
        return DeviceFlag.flagsFromMask(getShorts(readRegisters(MODBUS_SLAVENO, MODBUS_READ_HOLDING, 2, 1))[0]);
    }

    @Override
    public void writeDeviceCommand(DeviceCommand cmd) throws DriverException {
        if (debug) {
			log.debug("Writing command " + cmd);
		}
        // The command code goes to holding register 1, and only its low 16 bits are sent.
        writeRegister(MODBUS_SLAVENO, MODBUS_WRITE_HOLDING, 1, cmd.getCommandNum());
    }

    @Override
    public int readRecordCount() throws DriverException {
        if (debug) {
			log.debug("Reading record count.");
		}
        return getShorts(readRegisters(MODBUS_SLAVENO, MODBUS_READ_HOLDING, 23, 1))[0];
    }

    @Override
    public void writeRecordIndex(int index) throws DriverException {
        if (debug) {
			log.debug("Writing " + index + " to record index.");
		}
        writeRegister(MODBUS_SLAVENO, MODBUS_WRITE_HOLDING, 24, index);
    }

    @Override
    public Instant readRecordStartTime() throws DriverException {
        if (debug) {
			log.debug("Reading record start time.");
		}
        // Input registers 0-1 hold the start time as unsigned epoch seconds, high word first.
        return Instant.ofEpochSecond(getInts(readRegisters(MODBUS_SLAVENO, MODBUS_READ_INPUT, 0, 2))[0]);
    }

    @Override
    public Duration readRecordDuration() throws DriverException {
        if (debug) {
			log.debug("Reading record duration.");
		}
        return Duration.ofSeconds(getInts(readRegisters(MODBUS_SLAVENO, MODBUS_READ_INPUT, 2, 2))[0]);
    }

    @Override
    public String readRecordLocation() throws DriverException {
        if (debug) {
			log.debug("Reading record location.");
		}
		// The 32-bit location number is narrowed to int for the table lookup.
		int locno = (int) getInts(readRegisters(MODBUS_SLAVENO, MODBUS_READ_INPUT, 4, 2))[0];
		return readLocationString(locno);
	}
	
	/**
	 * Location numbers are 1-based: location 1 reads registers 199-202 and location 3 reads
	 * 207-210.
	 */
	public String readLocationString(int location) throws DriverException {
		return getString(readRegisters(MODBUS_SLAVENO, MODBUS_READ_HOLDING, 
			LOCATION_STRINGS_ADDRESS + LOCATION_ENTRY_NUMREG * (location - 1), 
			LOCATION_ENTRY_NUMREG));
    }

    @Override
    public Set<RecordFlag> readRecordFlags() throws DriverException {
        if (debug) {
			log.debug("Reading record flags.");
		}
        return RecordFlag.flagsFromMask((int) getInts(readRegisters(MODBUS_SLAVENO, MODBUS_READ_INPUT, 6, 2))[0]);
    }

    @Override
    public ChannelType readChannelType(DataChannel chan) throws DriverException {
        if (debug) {
			log.debug(String.format("Reading type for channel '%s'.", chan.getName()));
		}
		// Two registers hold up to four label characters, which must match a ChannelType label
		// exactly.
		int addr = channelTypeAddress(chan.getIndex());
		String devType = getString(readRegisters(MODBUS_SLAVENO, MODBUS_READ_HOLDING, addr, 2));
		ChannelType ctype = ChannelType.fromTypeLabel(devType);
		if (ctype == null) {
			throw new DriverException("Unknown channel data type: " + devType);
		}
		if (!ctype.equals(chan.getType())) {
			throw new DriverException(String.format("Wrong data type of '%s' (%s) for channel '%s' which should be a %s channel", devType, ctype, chan.getName(), chan.getType()));
		}
		return ctype;
    }

    @Override
    public ChannelUnits readChannelUnits(DataChannel chan) throws DriverException {
        if (debug) {
			log.debug(String.format("Reading units for channel '%s'.", chan.getName()));
		}
		// The device label must match the channel's configured units exactly, for example "F" for
		// TEMP.
		int addr = channelUnitsAddress(chan.getIndex());
		String devUnits = getString(readRegisters(MODBUS_SLAVENO, MODBUS_READ_HOLDING, addr, 2));
		ChannelUnits cunits = ChannelUnits.fromUnitsLabel(devUnits);
		if (cunits == null) {
			throw new DriverException("Unknown channel data units: " + devUnits);
		}
		if (!cunits.equals(chan.getUnits())) {
			throw new DriverException(String.format("Read units of '%s' (%s) for channel '%s' instead of '%s' (%s)", devUnits, cunits, chan.getName(), chan.getUnits().getDeviceText(), chan.getUnits()));
		}
		return cunits;
    }

    @Override
    public double readChannelValue(DataChannel chan) throws DriverException {
        if (debug) {
			log.debug(String.format("Reading value for channel '%s'.", chan.getName()));
		}
		// Refuse to read a disabled channel.
		if (!channelIsEnabled(chan)) {
			throw new DriverException(String.format("Channel '%s' is disabled.", chan.getName()));
		}		
		int addr = channelValueAddress(chan.getIndex());
		int[] response = readRegisters(MODBUS_SLAVENO, MODBUS_READ_INPUT, addr, 2);
		// Analog channels hold word-swapped floats and counters hold unsigned 32-bit integers.
		// Both come back as double.
		return chan.isAnalog() ? getFloats(response)[0] : getInts(response)[0];
    }

    @Override
    public boolean channelIsEnabled(DataChannel chan) throws DriverException {
		int addr = channelEnablesAddress(chan.getIndex());
		long enables = getInts(readRegisters(MODBUS_SLAVENO, MODBUS_READ_HOLDING, addr, 2))[0];
		// Bit 0 of the enables word is the channel enable and bit 1 is the alarm enable.
		return (enables & 1L) != 0;
    }

	@Override
    public DataRecord readRecord() throws DriverException {
		
		// One read of 8 + 2 * 6 = 20 registers gives ten longs: start time, duration, location
		// number, flags, then the six counts.
		long[] headerAndPChannels = getInts(
			readRegisters(MODBUS_SLAVENO, MODBUS_READ_INPUT, RECORD_ADDRESS, 
						  RECORD_HEADER_SIZE + 2 * DataChannel.NUM_PARTICLE_CHANNELS));
		// Environmental channels paraded as individual records
		double[] AChannels = getFloats(
			readRegisters(MODBUS_SLAVENO, MODBUS_READ_INPUT, ANALOG_CHANNEL_OFFSET, 2 * DataChannel.NUM_ANALOG_CHANNELS));
		
		// Particle counts follow the four header integers.
		List<ChannelDatum> data = Stream.of(DataChannel.values())
			.filter(chan -> !chan.isAnalog())
			.map(chan -> new ChannelDatum(chan, headerAndPChannels[4 + chan.getIndex()]))
			.collect(Collectors.toList());
		// Analog values follow the counts in the list. AChannels is indexed from the first analog
		// channel, so TEMP (16) maps to 0 and HUMID (17) to 1.
		data.addAll(Stream.of(DataChannel.values())
			.filter(chan -> chan.isAnalog())
			.map(chan -> new ChannelDatum(chan, AChannels[chan.getIndex() - DataChannel.FIRST_ANALOG_CHANNEL.getIndex()]))
			.collect(Collectors.toList()));

		// Location strings are cached by location number.
		Integer locno = (int) headerAndPChannels[2];
		// readRecord never refreshes an entry once it is cached, and readRecordLocation always
		// bypasses the cache.
		String locStr = locationMap.get(locno);
		if (locStr == null) {
			// @todo Use string as key instead? Could conceivably be duplicates.
			locStr = readLocationString(locno);
			locationMap.put(locno, locStr);
		}
				
		return new DataRecord(Instant.ofEpochSecond(headerAndPChannels[0]), 
							  Duration.ofSeconds(headerAndPChannels[1]), 
							  locStr, 
							  RecordFlag.flagsFromMask((int) headerAndPChannels[3]),
							  data);
    }
	
	@Override
	public void setAlarmThreshold(DataChannel chan, long threshold) throws DriverException {
		if (chan.isAnalog()) {
			throw new IllegalArgumentException("Alarms don't apply to analog channels.");
		}
		int addr = channelThresholdAddress(chan.getIndex());
		// Accepts 0 through 0xffffffff; negative values fail this test as well.
		if ((threshold & 0xffffffffL) != threshold) {
			throw new IllegalArgumentException("Threshold values can't exceed 32 bits.");
		}
		int thr = (int) threshold;
		// These are two single-register writes, high word first. For example, 70000 (0x00011170)
		// sends 0x0001 and then 0x1170.
		writeRegister(MODBUS_SLAVENO, MODBUS_WRITE_HOLDING, addr, (thr>>16) & 0xffff);
		writeRegister(MODBUS_SLAVENO, MODBUS_WRITE_HOLDING, addr+1, thr & 0xffff);
	}

	@Override
	public long getAlarmThreshold(DataChannel chan) throws DriverException {
		if (chan.isAnalog()) {
			throw new IllegalArgumentException("Alarms don't apply to analog channels.");
		}
		int addr = channelThresholdAddress(chan.getIndex());
		return getInts(readRegisters(MODBUS_SLAVENO, MODBUS_READ_HOLDING, addr, 2))[0];
	}

	@Override
	public void setAlarmEnable(DataChannel chan, boolean on) throws DriverException {
		if (chan.isAnalog()) {
			throw new IllegalArgumentException("Alarms don't apply to analog channels.");
		}
		int addr = channelEnablesAddress(chan.getIndex());
		// Read-modify-write leaves bit 0 and all other bits unchanged.
		int enb = (int) getInts(readRegisters(MODBUS_SLAVENO, MODBUS_READ_HOLDING, addr, 2))[0];
		if (on) {
			enb |= 2;
		} else {
			enb &= ~2;
		}
		writeRegister(MODBUS_SLAVENO, MODBUS_WRITE_HOLDING, addr, (enb>>16) & 0xffff);
		writeRegister(MODBUS_SLAVENO, MODBUS_WRITE_HOLDING, addr+1, enb & 0xffff);
	}
	
	@Override
	public boolean alarmIsEnabled(DataChannel chan) throws DriverException {
		if (chan.isAnalog()) {
			throw new IllegalArgumentException("Alarms don't apply to analog channels.");
		}
		int addr = channelEnablesAddress(chan.getIndex());
		long enables = getInts(readRegisters(MODBUS_SLAVENO, MODBUS_READ_HOLDING, addr, 2))[0];
		return (enables & 2) != 0;
	}

	@Override
	public void setClock(long epochSecond) throws DriverException {
		// Accepts 0 through 0xffffffff epoch seconds; negative values are rejected.
		if ((epochSecond & 0xffffffffL) != epochSecond) {
			throw new IllegalArgumentException("Clock values can't exceed 32 bits.");
		}
		long high = (epochSecond >> 16) & 0xffff;
		long low = epochSecond & 0xffff;
		writeRegister(MODBUS_SLAVENO, MODBUS_WRITE_HOLDING, DATA_SET_ADDRESS, (int) high);
		writeRegister(MODBUS_SLAVENO, MODBUS_WRITE_HOLDING, DATA_SET_ADDRESS + 1, (int) low);
		// The new time is staged in the data-set registers before the SET_CLOCK command is
		// written.
		writeDeviceCommand(DeviceCommand.SET_CLOCK);
	}

	@Override
	public long getClock() throws DriverException {
		// Unsigned epoch seconds, high word first.
		return getInts(readRegisters(MODBUS_SLAVENO, MODBUS_READ_HOLDING, CLOCK_ADDRESS, 2))[0];
	}
	
	@Override
	public void setDeviceLocationIndex(int index) throws DriverException {
		// Read the size of the device's location table.
		int maxIndex = getShorts(readRegisters(MODBUS_SLAVENO, MODBUS_READ_HOLDING, LOCATION_TABLE_SIZE_ADDRESS, 1))[0];
		// Valid indices run from 1 to the table size the device reports.
		if (index < 1 || index > maxIndex) {
			throw new IllegalArgumentException("Location index < 1 or > device table size.");
		}
		writeRegister(MODBUS_SLAVENO, MODBUS_WRITE_HOLDING, LOCATION_INDEX_ADDRESS, index);
	}
	
	@Override
	public String getDeviceLocationName() throws DriverException {
		// The current index is read back from the device, not kept locally.
		int index = getShorts(readRegisters(MODBUS_SLAVENO, MODBUS_READ_HOLDING, LOCATION_INDEX_ADDRESS, 1))[0];
		// Table index (1-based) to string address
		return getString(
			readRegisters(MODBUS_SLAVENO, MODBUS_READ_HOLDING, LOCATION_TABLE_ADDRESS + (index-1) * LOCATION_ENTRY_NUMREG, LOCATION_ENTRY_NUMREG));
	}
	
	//=========================================================
	// Private area.
	//=========================================================
	
	private final int DATA_SET_ADDRESS = 0x22;
	private final int CLOCK_ADDRESS = 0x1a;
	private final int LOCATION_INDEX_ADDRESS = 0x19;
	private final int LOCATION_TABLE_ADDRESS = 0xc7;
	private final int LOCATION_TABLE_SIZE_ADDRESS = 0xc6;
	private final int LOCATION_ENTRY_NUMREG = 4;
	
	/**
	 * Device register address of input record starting timestamp
	 */
	public static final int RECORD_ADDRESS = 0;

	/**
	 * Offset of input record starting timestamp
	 */
	public static final int TIMESTAMP_OFFSET = RECORD_ADDRESS;

	/**
	 * Offset of input record duration
	 */
	public static final int SAMPLE_TIME_OFFSET = TIMESTAMP_OFFSET + 2;

	/**
	 * Offset of input record location number
	 */
	public static final int LOCATION_NUMBER_OFFSET = SAMPLE_TIME_OFFSET + 2;

	/**
	 * Offset of input record status flags
	 */
	public static final int DEVICE_STATUS_OFFSET = LOCATION_NUMBER_OFFSET + 2;

	/**
	 * Offset of particle channel data in input record
	 */
	public static final int PARTICLE_CHANNEL_OFFSET = DEVICE_STATUS_OFFSET + 2;

	/**
	 * Offset of analog channel data in input record
	 */
	public static final int ANALOG_CHANNEL_OFFSET = 40;

	/**
	 * Offset of alarm flags in input record
	 */
	public static final int ALARM_FLAGS_OFFSET = 74;

	/**
	 * Size in registers of the input record header.
	 */
	public static final int RECORD_HEADER_SIZE = 8;


    /**
     * Each per-channel block uses two registers per index. For example, TEMP (16) has its type at
     * 1040 and its enables at 3040.
     */
    private int channelTypeAddress(int index) {
        return 1008 + 2 * index;
    }

    private int channelUnitsAddress(int index) {
        return 2008 + 2 * index;
    }

    private int channelEnablesAddress(int index) {
        return 3008 + 2 * index;
    }

    private int channelThresholdAddress(int index) {
        return 5008 + 2 * index;
    }

    /**
     * Input-register address of a value: index 0 gives 8 (PARTICLE_CHANNEL_OFFSET) and index 16
     * gives 40 (ANALOG_CHANNEL_OFFSET).
     */
    private int channelValueAddress(int index) {
        return PARTICLE_CHANNEL_OFFSET + 2 * index;
    }

    //
    // Low-level Modbus primitives.
    //
    private int[] readRegisters(int slaveno, int function, int address, int nreg) throws DriverException {
        // Each request is followed at once by reading and checking its reply.
        transport.send(encodeFrame(makeReadCommand(slaveno, function, address, nreg)));
        return checkResponse(slaveno, function);
    }

    private void writeRegister(int slaveno, int function, int address, int value)
            throws DriverException {
        transport.send(encodeFrame(makeWriteCommand(slaveno, function, address, value)));
        // The write reply is only validated; its contents are discarded.
        checkResponse(slaveno, function);
    }

    private int[] checkResponse(int slaveno, int function) throws DriverException {
        int[] response = decodeFrame(transport.receive(timeout));
        if (response[0] != slaveno) {
            throw new DriverException("Wrong slave no. in Modbus response");
        }
        // The 0x7f mask lets exception replies, which set bit 7 of the function code, pass this
        // check so the exception code can be reported next.
        if ((response[1] & 0x7f) != function) {
            throw new DriverException("Wrong function code in Modbus response");
        }
        if (isException(response)) {
            throw new DriverException("Modbus exception " + getExceptionCode(response));
        }
        return response;
    }

    private static int[] makeReadCommand(int slaveno, int function, int address, int nreg) {
        // Address and count are sent big-endian, and bits above 0xffff are lost. For example,
        // address 1008 becomes the bytes 0x03, 0xF0.
        return new int[]{
            slaveno & 0xff,
            function & 0xff,
            (address >> 8) & 0xff,
            address & 0xff,
            (nreg >> 8) & 0xff,
            nreg & 0xff,
            0 // LRC placeholder
        };
    }

    /**
     * Only the low 16 bits of value are sent.
     */
    private static int[] makeWriteCommand(int slaveno, int function, int address, int value) {
        return new int[]{
            slaveno & 0xff,
            function & 0xff,
            (address >> 8) & 0xff,
            address & 0xff,
            (value >> 8) & 0xff,
            value & 0xff,
            0 // LRC placeholder
        };
    }

    /**
     * Encode a Modbus command frame as an ASCII string, preceded by the
     * start-of-frame marker.
     *
     * @param command device address, function code, command data, LRC
     * placeholder
     * @return Modbus frame
     */
    private String encodeFrame(int[] command) {
        /* Make a note of existing byte sum, with the final
         placeholder byte excluded. */
        int sum = IntStream.of(command).limit(command.length - 1).sum();
        /* Insert the two's complement of the command and data
         bytes' sum. */
        command[command.length - 1] = -sum & 0xff;
        /* Construct the ASCII command string. Precede with the
         start of frame marker. */
        String frame = Stream.concat(Stream.of(":"),
                IntStream.of(command).mapToObj(v -> String.format("%02X", v)))
                .collect(Collectors.joining());
        // The last element of command has been overwritten in place with the LRC. For example,
        // reading 8 registers at 14 from slave 1 sums to 26, giving LRC 0xE6 and the frame
        // ":0103000E0008E6".
        if (debug) {
			log.debug("Sending " + frame);
		}
        return frame;
    }

    /**
     * Regular expression for a Modbus response frame.
     */
    private static final Pattern frameRegex = Pattern.compile(":(?:\\p{XDigit}{2}){4,}");

    /**
     * Decode a Modbus response frame to an array of byte values, with the
     * start-of-frame marker removed.
     *
     * @param frame Modbus frame
     * @return device address, function code, response data, LRC byte
     */
    private int[] decodeFrame(final String frame) throws DriverException {
        if (debug) {
			log.debug("Received " + frame);
		}
        // Match opening ":" plus at least four hex digit byte pairs.
        Matcher mat = frameRegex.matcher(frame);
        // matches() requires the whole string to fit the pattern, so any extra characters are
        // rejected.
        if (!mat.matches()) {
            throw new DriverException("Malformed Modbus response frame");
        }
        // The frame is the ":" marker followed by hex digit pairs, so its length is odd.
        int[] result = IntStream.iterate(1, i -> i + 2).limit((frame.length() - 1) / 2)
                .map(i -> Integer.parseInt(frame.substring(i, i + 2), 16)).toArray();
        // Verify LRC.
        int sum = IntStream.of(result).sum() & 0xff;
        // The byte sum including the trailing LRC must be 0 mod 256. For example, 01 03 02 00 05
        // F5 sums to 256.
        if (sum != 0) {
            throw new DriverException("Modbus LRC is incorrect");
        }
        return result;
    }

    /**
     * Check whether a response indicates a Modbus exception. The function code
     * of an exception response has its high bit set.
     *
     * @param response device address, function code, response data, LRC byte
     * @return whether the response is a Modbus exception
     */
    private static boolean isException(int[] response) {
        return (response[1] & 0x80) != 0;
    }

    private static int getExceptionCode(int[] response) {
        // In an exception reply the code is the first data byte.
        return response[2];
    }

    //
    // Modbus response decoding for high-level commands.
    //
    /**
     * Extract 16-bit registers from a Modbus response data field. Byte order
     * within registers is high-to-low.
     *
     * @param response raw Modbus response
     * @return value of each register in the response
     */
    private int[] getShorts(int[] response) {
        // response[2] is the byte count, and an odd count drops its last byte. For example, a
        // count of 4 gives two registers from bytes 3-6.
        int nreg = response[2] / 2;
        int[] shorts = new int[nreg];
        for (int i = 0; i < nreg; i++) {
            shorts[i] = response[3 + 2 * i] << 8 | response[4 + 2 * i];
        }
        if (debug) {
            log.debug(IntStream.of(shorts).mapToObj(value -> String.format("%04x", value))
                    .collect(Collectors.joining(" ", "Shorts (hex): ", "")));
		}
        return shorts;
    }

    /**
     * Extract 32-bit integers from a Modbus response data field. The registers
     * are in high-to-low order.
     *
     * @param response raw Modbus response
     * @return value of each register pair in the response
     */
    private long[] getInts(int[] response) {
        int[] shorts = getShorts(response);
        // An odd register count drops the last register. For example, 0x0001 and 0x0002 give
        // 0x00010002 = 65538, and values are unsigned.
        long[] ints = new long[shorts.length / 2];
        for (int i = 0; i < ints.length; i++) {
            ints[i] = (long) shorts[2 * i] << 16 | shorts[2 * i + 1];
        }
        if (debug) {
            log.debug(LongStream.of(ints).mapToObj(value -> String.format("%08x", value))
                    .collect(Collectors.joining(" ", "Ints (hex): ", "")));
		}
        return ints;
    }

    /**
     * Extract 32-bit floats from a Modbus response data field.
     *
     * @param response raw Modbus response
     * @return value of each register pair in the response
     */
    private double[] getFloats(int[] response) {
        // Floats are stored low word first, so the halves are swapped. For example, registers
        // 0x0000 and 0x41A0 become bits 0x41A00000, which is 20.0.
        double[] floats = LongStream.of(getInts(response)).map(l -> (l & 0xffff) << 16 | (l >> 16) & 0xffff)
                .mapToDouble(l -> Float.intBitsToFloat((int) l)).toArray();
        if (debug) {
            log.debug(DoubleStream.of(floats).mapToObj(i -> String.format("%e", i))
                    .collect(Collectors.joining(" ", "Floats: ", "")));
		}
        return floats;
    }

    /**
     * Extract a String from a Modbus response data field.
     *
     * @param response raw Modbus response
     * @return Extracted string.
     */
    private String getString(int[] response) {
        // The responses are zero-padded. Strip off NUL padding.
        String s = IntStream.of(response).skip(3).limit(response[2]).filter(i -> i != 0).
                mapToObj(i -> String.valueOf((char) i)).collect(Collectors.joining());
        // Zero bytes are dropped wherever they appear, not only at the end, and each remaining
        // byte becomes one char.
        if (debug) {
            log.debug("String: " + s);
		}
        return s;
    }

}
