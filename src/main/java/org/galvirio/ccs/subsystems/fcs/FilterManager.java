package org.galvirio.ccs.subsystems.fcs;

import java.util.ArrayList;
import java.util.List;

import org.galvirio.ccs.command.annotations.Command;
import org.galvirio.ccs.commons.annotations.LookupField;
import org.galvirio.ccs.framework.HasLifecycle;

/**
 * The filters of the filter changer (its children): at init each is put in the socket of the
 * carousel its configuration names.
 */
public class FilterManager implements HasLifecycle {

    @LookupField(strategy = LookupField.Strategy.CHILDREN)
    private List<Filter> filters = new ArrayList<>();

    @LookupField(strategy = LookupField.Strategy.TREE)
    private Carousel carousel;

    @Override
    public void init() {
        if (carousel != null) {
            for (Filter f : filters) {
                if (!f.getSocketName().isEmpty()) {
                    carousel.getSocketByName(f.getSocketName()).setFilterID(f.getFilterID());
                }
            }
        }
    }

    public List<Filter> getFilters() {
        return new ArrayList<>(filters);
    }

    /** The filter of this id, or null. */
    public Filter getFilterByID(int filterID) {
        return filters.stream().filter(f -> f.getFilterID() == filterID).findFirst().orElse(null);
    }

    /** The name of the filter of this id, or "none". */
    public String getFilterNameByID(int filterID) {
        Filter f = getFilterByID(filterID);
        return f == null ? "none" : f.getName();
    }

    @Command(type = Command.CommandType.QUERY, level = 0, description = "List the filters.")
    public String printFilters() {
        StringBuilder sb = new StringBuilder();
        filters.forEach(f -> sb.append(f).append('\n'));
        return sb.toString();
    }
}
