// Stand-in for the graphical console host (not available here): base of the views that show groups of channels.
package org.galvirio.ccs.gconsole.plugins.monitor;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * A monitor view whose display paths end with a group name (the part after the last '/'), one
 * field being shown for each group.
 */
public abstract class AbstractMonitorView3 extends AbstractMonitorView {

    /** The group names of the display channels, in the order first seen. */
    protected ArrayList<String> getGroups() {
        LinkedHashSet<String> groups = new LinkedHashSet<>();
        for (String path : data.keySet()) {
            groups.add(path.substring(path.lastIndexOf('/') + 1));
        }
        return new ArrayList<>(groups);
    }

    /**
     * The fields the filter asks for, one per group (its full list, else its compact one: the
     * older focal-plane filter's compact list names its groups); null if it asks for none.
     */
    protected ArrayList<MonitorField> getGroupFields() {
        List<String> names = getFilter() == null ? null : getFilter().getFields(false);
        if (names == null && getFilter() != null) {
            names = getFilter().getFields(true);
        }
        if (names == null) {
            return null;
        }
        ArrayList<MonitorField> out = new ArrayList<>(names.size());
        for (String n : names) {
            out.add(stringToField(n));
        }
        return out;
    }

    /** The standard field of that name or title; the value field if there is none. */
    protected MonitorField stringToField(String name) {
        for (MonitorField f : MonitorField.values()) {
            if (f.getName().equals(name) || f.getTitle().equals(name)) {
                return f;
            }
        }
        return MonitorField.VALUE;
    }
}
