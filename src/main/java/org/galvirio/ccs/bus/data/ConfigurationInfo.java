/*
 * Snapshots an agent's configuration by copying the given tag map and parameter list into
 * insertion-ordered containers. Lookups then filter or group those parameters by component path.
 */
package org.galvirio.ccs.bus.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The configuration of an agent: its tags by category and all its parameters. */
public class ConfigurationInfo implements Serializable {

    private static final long serialVersionUID = 1L;
    private final Map<String, String> tagsByCategory;
    private final List<ConfigurationParameterInfo> parameters;

    public ConfigurationInfo(Map<String, String> tagsByCategory, List<ConfigurationParameterInfo> parameters) {
        // The copies shield this object from later changes to the caller's map and list. The
        // getters hand out the copies themselves, so edits made through them change this object.
        this.tagsByCategory = new LinkedHashMap<>(tagsByCategory);
        this.parameters = new ArrayList<>(parameters);
    }

    /** The configuration tag loaded for each category. */
    public Map<String, String> getCategoryTags() {
        return tagsByCategory;
    }

    public List<ConfigurationParameterInfo> getAllParameterInfo() {
        return parameters;
    }

    /** The current values of a component's parameters, keyed by parameter name. */
    public Map<String, String> getCurrentValuesFor(String componentName) {
        Map<String, String> out = new LinkedHashMap<>();
        for (ConfigurationParameterInfo p : parameters) {
            // Matching on the component path is exact, and a component with no parameters gives an
            // empty map. If two parameters share a name in one component, the later one's value
            // wins.
            if (p.getComponentName().equals(componentName)) {
                out.put(p.getParameterName(), p.getCurrentValue());
            }
        }
        return out;
    }

    /** The given parameters grouped by component, in their order. */
    public static Map<String, List<ConfigurationParameterInfo>> getParameterInfoGroupByComponent(List<ConfigurationParameterInfo> infos) {
        Map<String, List<ConfigurationParameterInfo>> out = new LinkedHashMap<>();
        for (ConfigurationParameterInfo p : infos) {
            // Each component's list is made at its first parameter, so components keep the order
            // they first appear in: a/x, b/y, a/z give {a=[x, z], b=[y]}.
            out.computeIfAbsent(p.getComponentName(), k -> new ArrayList<>()).add(p);
        }
        return out;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // An empty category or tag is printed as "(default)".
        tagsByCategory.forEach((c, t) -> sb.append("category ").append(c.isEmpty() ? "(default)" : c).append(": ").append(t.isEmpty() ? "(default)" : t).append('\n'));
        parameters.forEach(p -> sb.append(p).append('\n'));
        return sb.toString();
    }
}
