package org.galvirio.ccs.subsystem.ocsbridge.util;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.galvirio.ccs.camera.Camera;
import org.galvirio.ccs.camera.sal.classes.SALClassDescription;
import org.galvirio.ccs.camera.sal.classes.SALClassDescriptionMaker;
import org.galvirio.ccs.camera.sal.xml.MakeXMLConfiguration;
import org.galvirio.ccs.camera.sal.xml.XMLMaker2.SALType;
import org.galvirio.sal.camera.CameraEvent;

/**
 * Turns the values of an agent's data into the generated SAL events of its topics, as the
 * camera's dictionaries describe them (see {@link SALClassDescriptionMaker}).
 */
public class GenericConverter {

    private final MakeXMLConfiguration configuration;
    private final Map<String, Map<String, SALClassDescription>> descriptionsByAgent = new ConcurrentHashMap<>();
    private final DelimitedStringSplitJoin joiner = new DelimitedStringSplitJoin();

    public GenericConverter(Camera camera, SALType salType) throws IOException {
        configuration = MakeXMLConfiguration.getInstance(camera, salType);
    }

    /** Takes in the topics of an agent. */
    public void addSubsystem(String agentName) {
        descriptionsByAgent.put(agentName, new SALClassDescriptionMaker(configuration.getDictionaryConfigurationForAgent(agentName),
                configuration.getMapping()).getSALClassDescriptions());
    }

    /** The topics of an agent taken in, by name. */
    public Map<String, SALClassDescription> getSALClassDescriptionMapForAgent(String agentName) {
        return descriptionsByAgent.get(agentName);
    }

    /**
     * The settings events of an agent: for each category given, the event of its topic, holding the
     * category's version and values (by path); the values of a pattern-matched variable, at its
     * locations, are joined by ':'. Topics with no generated class are left out.
     */
    public List<CameraEvent> settingsAppliedEventConverter(String agentName, Map<String, Map<String, Object>> valuesByCategory,
            Map<String, String> versionByCategory) throws ReflectiveOperationException {
        List<CameraEvent> events = new ArrayList<>();
        for (SALClassDescription d : descriptionsByAgent.get(agentName).values()) {
            Map<String, Object> values = valuesByCategory.get(d.getCategory());
            if (d.getSimpleSalClass() == null || values == null) {
                continue;
            }
            CameraEvent event = (CameraEvent) d.getSimpleSalClass().getDeclaredConstructor().newInstance();
            set(event, "version", versionByCategory.get(d.getCategory()));
            for (SALClassDescription.SALVariable v : d.getVariables()) {
                if (v instanceof SALClassDescription.SimpleSALVariable) {
                    set(event, v.getVariableName(), values.get(((SALClassDescription.SimpleSALVariable) v).getBusVariable().getPathAndNameOnBuses()));
                } else if (v instanceof SALClassDescription.PatternMatchedSALVariable) {
                    List<String> atLocations = new ArrayList<>();
                    for (SALClassDescription.BusVariable b : ((SALClassDescription.PatternMatchedSALVariable) v).getBusVariables()) {
                        atLocations.add(String.valueOf(convert(values.get(b.getPathAndNameOnBuses()), String.class)));
                    }
                    set(event, v.getVariableName(), joiner.join(atLocations));
                } else {
                    set(event, v.getVariableName(), joiner.join(((SALClassDescription.LocationVariable) v).getAvailableLocationValues()));
                }
            }
            events.add(event);
        }
        return events;
    }

    private static void set(Object event, String fieldName, Object value) throws ReflectiveOperationException {
        Field f = event.getClass().getDeclaredField(fieldName);
        f.setAccessible(true);
        f.set(event, convert(value, f.getType()));
    }

    /** A value as a field of the type holds it: a number as its primitive, anything as text. */
    private static Object convert(Object value, Class<?> type) {
        if (value == null || type.isInstance(value)) {
            return value;
        }
        if (type == String.class) {
            return value instanceof Object[] ? String.join(":", Arrays.stream((Object[]) value).map(String::valueOf).toList()) : String.valueOf(value);
        }
        if (value instanceof Number) {
            Number n = (Number) value;
            switch (type.getName()) {
                case "double": return n.doubleValue();
                case "float": return n.floatValue();
                case "long": return n.longValue();
                case "int": return n.intValue();
                case "short": return n.shortValue();
                case "byte": return n.byteValue();
                default: break;
            }
        }
        return value;
    }
}
