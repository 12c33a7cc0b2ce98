package org.galvirio.ccs.subsystem.common.switches;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.galvirio.ccs.Agent;
import org.galvirio.ccs.bus.messages.CommandRequest;
import org.galvirio.ccs.utilities.conv.InputConversionEngine;

/**
 * Utility class to provide a collection of custom levels
 */
public class SwitchesOnOffCustomLevels {

    /**
     * Configure the custom levels using a string representation.
     * This will normally be a bracketed comma separated list of strings of format "SwitchName-On:Level" or "SwitchName-Off:Level".
     * E.g. "[Switch-On:20, Switch1-Off:30]". 
     * 
     * @param stringRepresentation the string representation of the custom level(s)
     */
    public SwitchesOnOffCustomLevels(String stringRepresentation) {
        List<String> customLevelsStrings = new ArrayList<>();
        customLevelsStrings.addAll((List) InputConversionEngine.convertArgToType(stringRepresentation, List.class));
        for (String customLevelString : customLevelsStrings) {
            // Each entry is converted and added in turn, so a duplicate throws
            // IllegalArgumentException out of this constructor.
            SwitchCustomLevel scl = (SwitchCustomLevel) InputConversionEngine.convertArgToType(customLevelString, SwitchCustomLevel.class);
            addSwitchCustomLevel(scl);
        }
    }

    /**
     * Create an empty set of custom levels.
     */
    public SwitchesOnOffCustomLevels() {
    }

    /**
     * Keeps insertion order for toString; the map below gives lookup by key and rejects
     * duplicates.
     */
    private final List<SwitchCustomLevel> customLevels = new ArrayList<>();

    private final Map<String, SwitchCustomLevel> customLevelsMap = new HashMap<>();

    /**
     * Is this the command request compatible with the custom level for the given agent, switch name and requested switch
     * position.
     * If this switch has no custom level, or this request operates at or over the custom level then it is compatible.
     *
     * @param agent the agent to which the command applies
     * @param switchName the name of the switch the command applies to
     * @param isOn the requested switch position
     * @return true if the command request level is higher than or equal to the custom level for the given agent, switch and switch position 
     */
    public boolean isCommandRequestCompatibleWithCustomLevel(Agent agent, String switchName, boolean isOn) {
        SwitchCustomLevel scl = getCustomLevelForSwitchPosition(switchName, isOn);
        if (scl == null) {
            return true;
        }
        // Reads the command running on the calling thread, so this must be called while a command
        // is being executed.
        CommandRequest commandRequest = agent.getCommandForThisThread().getCommandRequest();
        // Equal levels pass: a request at level 20 meets a custom level of 20.
        return commandRequest.getLevel() >= scl.customLevel;
    }

    @Override
    public String toString() {
        return customLevels.toString();
    }

    SwitchCustomLevel getCustomLevelForSwitchPosition(String switchName, boolean isOn) {
        return customLevelsMap.get(getKeyForSwitch(switchName, isOn));
    }

    /**
     * Get the custom level for the specified switch in the specified position.
     * 
     * @param switchName the name of the switch
     * @param isOn is the switch position the 'on' position
     * @return the custom level for the switch in that position, or -999 if none is defined
     */
    public int getCustomLevelForSwitch(String switchName, boolean isOn) {
        SwitchCustomLevel scl = getCustomLevelForSwitchPosition(switchName, isOn);
        // -999 is returned when no level exists for that switch and position.
        return scl != null ? scl.customLevel : -999;
    }

    /** The names of the switches that have a custom level, in either position. */
    public java.util.Set<String> getSwitchNamesWithCustomLevels() {
        java.util.Set<String> names = new java.util.LinkedHashSet<>();
        for (SwitchCustomLevel scl : customLevels) {
            names.add(scl.switchName);
        }
        return names;
    }

    final void addSwitchCustomLevel(SwitchCustomLevel scl) {
        // The list is appended before the duplicate check runs.
        customLevels.add(scl);
        addSwitchCustomLevelToMapAndValidate(scl);
    }

    final void addSwitchCustomLevel(String switchName, boolean isOn, int customLevel) {
        SwitchCustomLevel scl = new SwitchCustomLevel(switchName, isOn, customLevel);
        addSwitchCustomLevel(scl);
    }

    private void addSwitchCustomLevelToMapAndValidate(SwitchCustomLevel scl) {
        String key = getKeyForSwitch(scl.switchName, scl.isOn);
        if (customLevelsMap.containsKey(key)) {
            // A second level for the same switch and position fails the whole load.
            throw new IllegalArgumentException("Custom level already defined for switch " + key + " \"" + customLevelsMap.get(key) + "\"");
        }
        customLevelsMap.put(key, scl);
    }

    private static String getKeyForSwitch(String switchName, boolean isOn) {
        String key = switchName + (isOn ? SwitchCustomLevel.ON_SEPARATOR: SwitchCustomLevel.OFF_SEPARATOR);
        // Dropping the trailing ':' of the separator makes the key "SwitchName-On" or
        // "SwitchName-Off", e.g. "Heater" plus "-On:" gives "Heater-On", so the on and off levels
        // of one switch never collide.
        return key.substring(0, key.length() - 1);
    }

    /**
     * Utility class to contain the custom level for a Switch/Switch Position combination.
     * 
     */
    public static class SwitchCustomLevel {

        private final String switchName;
        private final int customLevel;
        private final boolean isOn;

        private static final String ON_SEPARATOR = "-On:";
        private static final String OFF_SEPARATOR = "-Off:";

        SwitchCustomLevel(String switchName, boolean isOn, int customLevel) {
            this.switchName = switchName;
            this.isOn = isOn;
            this.customLevel = customLevel;
        }

        /**
         * Create a SwitchCustomLevel instance from a string. 
         * 
         * @param stringRepresentation the string representation of the custom level. Must be in format "SwitchName-On:Level" or "SwitchName-Off:Level"
         */
        public SwitchCustomLevel(String stringRepresentation) {
            // Any string without "-On:" is parsed as an off level; if it holds neither separator
            // the split yields one part and is rejected below.
            isOn = stringRepresentation.contains(ON_SEPARATOR);
            String separator = isOn ? ON_SEPARATOR : OFF_SEPARATOR;
            String[] split = stringRepresentation.split(separator);
            // A missing level ("Heater-On:") leaves one part and a repeated separator leaves
            // three; both are rejected here.
            if (split.length != 2) {
                throw new IllegalArgumentException("Illegal format for input string \"" + stringRepresentation + "\"");
            }
            this.switchName = split[0];
            try {
                this.customLevel = Integer.parseInt(split[1]);
            } catch (Exception e) {
                throw new IllegalArgumentException("Illegal format for input string \"" + stringRepresentation + "\"", e);
            }
        }

        @Override
        public String toString() {
            return switchName + (isOn ? ON_SEPARATOR : OFF_SEPARATOR) + customLevel;
        }

        int getCustomLevel() {
            return customLevel;
        }
    }
}
