package org.galvirio.ccs.startup;

import org.junit.Assert;
import org.junit.Test;
import org.galvirio.ccs.bus.BusMessage;
import org.galvirio.ccs.bus.MessagingFactory;
import org.galvirio.ccs.bus.ModuleInvokerCommand;
import org.galvirio.ccs.bus.StatusListener;
import org.galvirio.ccs.bus.utils.SynchronousCommandAgent;
import org.galvirio.ccs.config.BootCommand;
import org.galvirio.ccs.config.BootStatus;
import org.galvirio.ccs.config.SubsystemDescription;
import org.galvirio.ccs.messaging.CcsTestCaseTemplate;

/** A process booting from the bus builds and starts the subsystem that a boot host sends it. */
public class SubsystemBootFromBusTest extends CcsTestCaseTemplate {

    @Test
    public void bootsTheSubsystemOfTheBootCommand() throws Exception {
        MessagingFactory host = MessagingFactory.getInstance().forSubsystem("bootHost");
        SubsystemDescription description = BootUtils.buildSubsystemDescription("configLoading");
        host.addStatusListener((StatusListener) (BusMessage status) -> {
            if (status instanceof BootStatus) {
                host.sendCommand(new BootCommand(status.getOrigin(), "bootedFromBus", "", description.getTag(), (java.io.Serializable) description));
            }
        });
        SubsystemBootFromBus.main(new String[]{"bootedFromBus"});
        Object values = new SynchronousCommandAgent(host).invoke(new ModuleInvokerCommand("bootedFromBus/main", "getConfValues", new Object[0]), 5000);
        Assert.assertArrayEquals(new int[]{0, 0, 0}, (int[]) values);
        host.shutdownBusAccess();
    }
}
