package org.galvirio.ccs.camera.sal.classes;

import java.util.ArrayList;
import java.util.List;

/**
 * A SAL topic made from an agent's data: its name, its variables, the settings category it
 * carries (for settings), and the generated SAL class of that name, when there is one.
 */
public class SALClassDescription {

    /** A variable of the topic. */
    public abstract static class SALVariable {

        private final String variableName;
        private final String type;
        private final String units;

        SALVariable(String variableName, String type, String units) {
            this.variableName = variableName;
            this.type = type;
            this.units = units;
        }

        public String getVariableName() {
            return variableName;
        }

        /** Its SAL (IDL) type. */
        public String getType() {
            return type;
        }

        public String getUnits() {
            return units;
        }

        /** How many bus values it carries. */
        public abstract int getCount();

        @Override
        public String toString() {
            return variableName + " (" + type + " x" + getCount() + ")";
        }
    }

    /** A value on the buses: its path, and the location that the topic's pattern found in it. */
    public static class BusVariable {

        private final String pathAndNameOnBuses;
        private final String locationValue;

        BusVariable(String pathAndNameOnBuses, String locationValue) {
            this.pathAndNameOnBuses = pathAndNameOnBuses;
            this.locationValue = locationValue;
        }

        public String getPathAndNameOnBuses() {
            return pathAndNameOnBuses;
        }

        public String getLocationValue() {
            return locationValue;
        }
    }

    /** A variable that carries one bus value. */
    public static class SimpleSALVariable extends SALVariable {

        private final BusVariable busVariable;

        SimpleSALVariable(String variableName, String type, String units, BusVariable busVariable) {
            super(variableName, type, units);
            this.busVariable = busVariable;
        }

        public BusVariable getBusVariable() {
            return busVariable;
        }

        @Override
        public int getCount() {
            return 1;
        }
    }

    /** The locations that index the pattern-matched variables of a pattern. */
    public static class LocationVariable extends SALVariable {

        private final List<String> locations = new ArrayList<>();

        LocationVariable(String variableName) {
            super(variableName, "string", null);
        }

        public List<String> getAvailableLocationValues() {
            return locations;
        }

        @Override
        public int getCount() {
            return 1;
        }
    }

    /** A variable that carries the bus values of one name at several locations. */
    public static class PatternMatchedSALVariable extends SALVariable {

        private final String patternName;
        private final LocationVariable locationVariable;
        private final List<BusVariable> busVariables = new ArrayList<>();

        PatternMatchedSALVariable(String variableName, String type, String units, String patternName, LocationVariable locationVariable) {
            super(variableName, type, units);
            this.patternName = patternName;
            this.locationVariable = locationVariable;
        }

        public String getPatternName() {
            return patternName;
        }

        public LocationVariable getLocationVariable() {
            return locationVariable;
        }

        public List<BusVariable> getBusVariables() {
            return busVariables;
        }

        @Override
        public int getCount() {
            return busVariables.size();
        }
    }

    private final String name;
    private final String category;
    private final Class simpleSalClass;
    final List<SALVariable> variables = new ArrayList<>();

    SALClassDescription(String name, String category, Class simpleSalClass) {
        this.name = name;
        this.category = category;
        this.simpleSalClass = simpleSalClass;
    }

    /** The topic's name, {@code <csc>_<agent>[_<group>]} or {@code <csc>_logevent_<agent>_<category>}. */
    public String getName() {
        return name;
    }

    public String getCategory() {
        return category;
    }

    /** The generated SAL class of the topic, or null when there is none. */
    public Class getSimpleSalClass() {
        return simpleSalClass;
    }

    public List<SALVariable> getVariables() {
        return variables;
    }
}
