// Stand-in for a component of a subsystem that keeps a count across restarts with the
// accumulation service (a pump's running hours, a valve's cycles...; none is in the tree).
// The count's path is the component's name; "add <n>" accumulates n on it and publishes the
// result on the status bus under that name (NaN until the service has its baseline from the
// trending database).
package org.galvirio.ccs.stubs.accumulation;

import org.galvirio.ccs.Subsystem;
import org.galvirio.ccs.bus.data.KeyValueData;
import org.galvirio.ccs.command.annotations.Command;
import org.galvirio.ccs.commons.annotations.LookupField;
import org.galvirio.ccs.commons.annotations.LookupName;
import org.galvirio.ccs.framework.HasLifecycle;
import org.galvirio.ccs.subsystem.common.service.DataAccumulationService;

public class Counter implements HasLifecycle {

    @LookupName
    private String name;

    @LookupField(strategy = LookupField.Strategy.TREE)
    private DataAccumulationService accumulation;

    @LookupField(strategy = LookupField.Strategy.TOP)
    private Subsystem subsys;

    public Counter() {
        DataAccumulationService.isNeeded();
    }

    @Override
    public void preInit() {
        accumulation.registerAccumulatedDataPath(name);
    }

    @Command(type = Command.CommandType.ACTION, description = "Adds to the count and publishes it")
    public double add(double n) {
        double v = accumulation.accumulateData(name, n);
        subsys.publishSubsystemDataOnStatusBus(new KeyValueData(name, v));
        return v;
    }

    @Command(type = Command.CommandType.QUERY, description = "The count (NaN until its baseline is known)")
    public double value() {
        return accumulation.getAccumulatedValueForPath(name);
    }
}
