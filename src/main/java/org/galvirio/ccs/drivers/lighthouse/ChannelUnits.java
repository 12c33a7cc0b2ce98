package org.galvirio.ccs.drivers.lighthouse;

import java.util.Collections;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Units of measurement

 * The mapping from LH device units codes to string labels is set lower down so
 * that it can refer to the enumeration constants.
 */
public enum ChannelUnits {
    /**
     * The first argument is what toString returns. The second is the label the device reports and
     * the key used by fromUnitsLabel.
     */
    COUNTS("counts", "#"),
    PERCENTAGE("percent", "%"),
    CELSIUS("Celsius", "C"),
    FAHRENHEIT("Fahrenheit", "F");

    private final String fileText;
	/**
	 * Display name used by the LH device itself.
	 */
	private final String deviceText;

    ChannelUnits(String fileText, String deviceText) {
        this.fileText = fileText;
		this.deviceText = deviceText;
    }

    @Override
    public String toString() {
        return fileText;
    }
	
	/**
	 * 
	 * @return compact label used for this type by LH device itself
	 */
	public String getDeviceText() {
		return deviceText;
	}

    /**
     * Two constants sharing a device label would make toMap throw during class initialization.
     */
    private static final Map<String, ChannelUnits> labelMap
            = Collections.unmodifiableMap(Stream.of(values())
                    .collect(Collectors.toMap(ChannelUnits::getDeviceText, Function.identity())));

    /**
     * Converts a string returned directly by the device to a corresponding
     * enumeration constant.
     *
     * @param label string constant returned by the device for one of the data
     * units types
     * @return data units type identified by the label, or null if the label is
     * unknown
     */
    public static ChannelUnits fromUnitsLabel(String label) {
        // Exact, case-sensitive match that returns null for an unknown label.
        return labelMap.get(label);
    }

}
