// Stand-in for the graphical console host (not available here): a cell of a monitor table.
package org.galvirio.ccs.gconsole.plugins.monitor;

import java.util.List;

/** A table cell that shows one field over some display channels, and caches its formatted value. */
public interface MonitorCell {

    List<DisplayChannel> getChannels();

    MonitorField getField();

    FormattedValue getFormattedValue();

    void setFormattedValue(FormattedValue value);
}
