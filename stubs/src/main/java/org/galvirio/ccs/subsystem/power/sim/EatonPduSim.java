// Stand-in for the agent of an Eaton PDU (no PDU here): its outlets, all on, publish constant
// readings.
package org.galvirio.ccs.subsystem.power.sim;

import java.time.Duration;

import org.galvirio.ccs.Subsystem;
import org.galvirio.ccs.bus.data.AgentInfo;
import org.galvirio.ccs.bus.data.KeyValueDataList;
import org.galvirio.ccs.framework.AgentPeriodicTask;
import org.galvirio.ccs.framework.HasLifecycle;

/**
 * An Eaton PDU agent: each of its outlets publishes its voltage ({@code outlet<n>/voltage}),
 * current ({@code outlet<n>/current}) and state ({@code outlet<n>/state}) every 10 s; the agent
 * property {@code eatonPduAgent} names its type.
 */
public class EatonPduSim extends Subsystem implements HasLifecycle {

    private int outlets = 8;

    public EatonPduSim(String name) {
        super(name, AgentInfo.AgentType.WORKER);
    }

    @Override
    public void build() {
        getAgentPeriodicTaskService().scheduleAgentPeriodicTask(
                new AgentPeriodicTask("outlets-publish", this::publish).withPeriod(Duration.ofMillis(10000)));
    }

    @Override
    public void postInit() {
        setAgentProperty("eatonPduAgent", getClass().getCanonicalName());
    }

    private void publish() {
        KeyValueDataList data = new KeyValueDataList();
        for (int n = 1; n <= outlets; n++) {
            data.addData("outlet" + n + "/voltage", 230.0);
            data.addData("outlet" + n + "/current", 0.25 * n);
            data.addData("outlet" + n + "/state", "ON");
        }
        publishSubsystemDataOnStatusBus(data);
    }
}
