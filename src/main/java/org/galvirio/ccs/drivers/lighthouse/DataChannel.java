package org.galvirio.ccs.drivers.lighthouse;

import java.util.stream.Stream;

/**
 * The records returned by the LH device are comprised of values for a number of
 * measurement channels.
 */
public enum DataChannel {
		/**
		 * index is the register slot: counters use 0-5 in record and value addresses, and analog
		 * channels use 16 and 17.
		 */
		COUNTER_0_3(0, "0.3", false, ChannelType.COUNTER, ChannelUnits.COUNTS),
		COUNTER_0_5(1, "0.5", false, ChannelType.COUNTER, ChannelUnits.COUNTS),
		COUNTER_1_0(2, "1.0", false, ChannelType.COUNTER, ChannelUnits.COUNTS),
		COUNTER_2_5(3, "2.5", false, ChannelType.COUNTER, ChannelUnits.COUNTS),
		COUNTER_5_0(4, "5.0", false, ChannelType.COUNTER, ChannelUnits.COUNTS),
		COUNTER_10_0(5, "10.0", false, ChannelType.COUNTER, ChannelUnits.COUNTS),
		TEMP(16, "temp", true, ChannelType.TEMPERATURE, ChannelUnits.FAHRENHEIT),
		HUMID(17, "humid", true, ChannelType.RELATIVE_HUMIDITY, ChannelUnits.PERCENTAGE);

		private final int index;
		private final String name;
		/**
		 * Indicates whether this is a floating-point channel vs. integer.
		 */
		private final boolean analog;
		private final ChannelType type;
		/**
		 * Units of measurement used by device.
		 */
		private final ChannelUnits units;

		/**
		 * These come from the declared constants: 6 particle channels and 2 analog channels.
		 * readRecord relies on analog indices running consecutively from FIRST_ANALOG_CHANNEL.
		 */
		public static final int NUM_PARTICLE_CHANNELS = (int) Stream.of(values()).filter(chan -> !chan.isAnalog()).count();
		public static final int NUM_ANALOG_CHANNELS = (int) Stream.of(values()).filter(chan -> chan.isAnalog()).count();
		/**
		 * get() throws if no analog channel is declared.
		 */
		public static final DataChannel FIRST_ANALOG_CHANNEL = Stream.of(values()).filter(chan -> chan.isAnalog()).findFirst().get();

		DataChannel(int index, String name, boolean analog, ChannelType type, ChannelUnits units) {
			this.index = index;
			this.name = name;
            this.analog = analog;
			this.type = type;
			this.units = units;
		}

		/**
		 * Try to parse a data channel from a name string, or value string.
		 *
		 * @param name channel name or enumeration constant name
		 * @return the datachannel corresponding to the name
		 */
		public static DataChannel parse(String name) {
			// First treat name case-insensitively, then as enum constant name.
			return Stream.of(values()).filter(chan -> chan.getName().equalsIgnoreCase(name)).findFirst().orElseGet(() -> valueOf(name));
		}

		public int getIndex() {
			return index;
		}

		public ChannelType getType() {
			return type;
		}

		public String getName() {
			return name;
		}
        
        public boolean isAnalog() {
            return analog;
        }

		/**
		 * Package-private; ASCIIModbus compares it with the units label read from the device.
		 */
		ChannelUnits getUnits() {
			return units;
		}
	}
