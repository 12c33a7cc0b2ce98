package org.galvirio.ccs.camera.sal.classes;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import org.galvirio.ccs.bus.data.DataProviderInfo;
import org.galvirio.ccs.camera.sal.xml.MakeXMLConfiguration.DictionaryConfiguration;
import org.galvirio.ccs.camera.sal.xml.Mapping;
import org.galvirio.ccs.camera.sal.xml.XMLMaker2;

/**
 * Splits an agent's data into SAL topics. Settings make a topic per configuration category,
 * {@code <csc>_logevent_<agent>_<category>}; published data make one topic {@code <csc>_<agent>}
 * at level 0, or at level 1 a topic {@code <csc>_<agent>_<segment>} for each first path segment
 * (the data of one segment stay in the agent's topic). A path where the mapping finds a location
 * (a REB, a CCD...) loses it: the values of one name at all locations make one variable, indexed by
 * the topic's location variable of that pattern. The generated class of a topic is found by its
 * name: {@code org.galvirio.sal.<csc package>.event.<Agent>_<category>ConfigurationEvent} for
 * settings, {@code org.galvirio.sal.<csc package>.telemetry.<Agent>[_<segment>]Telemetry} for data.
 */
public class SALClassDescriptionMaker {

    private final Map<String, SALClassDescription> descriptions = new TreeMap<>();

    public SALClassDescriptionMaker(DictionaryConfiguration config, Mapping mapping) {
        this(config, mapping, config.getLevel());
    }

    public SALClassDescriptionMaker(DictionaryConfiguration config, Mapping mapping, int level) {
        XMLMaker2.SALType salType = config.getSALType();
        String agent = config.getAgentName().replace('-', '_');
        String csc = config.getCSCName();
        String classPackage = "org.galvirio.sal." + (csc.equals("MTCamera") ? "camera" : csc.toLowerCase());
        Map<String, Map<String, SALClassDescription.SALVariable>> variablesByTopic = new LinkedHashMap<>();
        for (DataProviderInfo info : config.getDictionary().getDataProviderInfos()) {
            if (!DataProviderInfoUtils.acceptData(info, salType)) {
                continue;
            }
            String path = info.getFullPath().startsWith("/") ? info.getFullPath().substring(1) : info.getFullPath();
            Mapping.Match match = mapping.match(path);
            String rest = match == null ? path : match.getPathAfterMatch();
            String group = agent;
            String className;
            if (salType == XMLMaker2.SALType.SETTINGS_APPLIED) {
                group = "logevent_" + agent + "_" + DataProviderInfoUtils.getCategory(info);
                className = classPackage + ".event." + capitalize(agent) + "_" + DataProviderInfoUtils.getCategory(info) + "ConfigurationEvent";
            } else {
                if (level > 0 && rest.contains("/")) {
                    group = agent + "_" + rest.substring(0, rest.indexOf('/'));
                    rest = rest.substring(rest.indexOf('/') + 1);
                }
                className = classPackage + ".telemetry." + capitalize(group) + "Telemetry";
            }
            String topic = csc + "_" + group;
            SALClassDescription d = descriptions.computeIfAbsent(topic, t -> new SALClassDescription(t,
                    DataProviderInfoUtils.getCategory(info), classNamed(className)));
            Map<String, SALClassDescription.SALVariable> variables = variablesByTopic.computeIfAbsent(topic, t -> new LinkedHashMap<>());
            String name = rest.replace('/', '_').replace('-', '_');
            String type = DataProviderInfoUtils.getIDLType(info.getAttributeValue(DataProviderInfo.Attribute.TYPE));
            String units = info.getAttributeValue(DataProviderInfo.Attribute.UNITS);
            if (match == null) {
                variables.put(name, new SALClassDescription.SimpleSALVariable(name, type, units, new SALClassDescription.BusVariable(path, null)));
                continue;
            }
            SALClassDescription.LocationVariable location = (SALClassDescription.LocationVariable) variables.computeIfAbsent(
                    match.getPatternName() + "Location", SALClassDescription.LocationVariable::new);
            if (!location.getAvailableLocationValues().contains(match.getLocation())) {
                location.getAvailableLocationValues().add(match.getLocation());
            }
            SALClassDescription.PatternMatchedSALVariable v = (SALClassDescription.PatternMatchedSALVariable) variables.computeIfAbsent(name,
                    n -> new SALClassDescription.PatternMatchedSALVariable(n, salType == XMLMaker2.SALType.SETTINGS_APPLIED ? "string" : type,
                            units, match.getPatternName(), location));
            v.getBusVariables().add(new SALClassDescription.BusVariable(path, match.getLocation()));
        }
        variablesByTopic.forEach((topic, variables) -> descriptions.get(topic).variables.addAll(variables.values()));
    }

    private static String capitalize(String s) {
        return Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }

    private static Class classNamed(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException x) {
            return null;
        }
    }

    /** The topics, sorted by name. */
    public Map<String, SALClassDescription> getSALClassDescriptions() {
        return descriptions;
    }

    /** The generated SAL class of each topic that has one, sorted by topic name. */
    public Map<String, Class> getSALClasses() {
        Map<String, Class> classes = new TreeMap<>();
        descriptions.forEach((name, d) -> {
            if (d.getSimpleSalClass() != null) {
                classes.put(name, d.getSimpleSalClass());
            }
        });
        return classes;
    }
}
