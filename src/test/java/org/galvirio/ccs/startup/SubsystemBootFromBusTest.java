/*
 * Starts a boot host on the bus that serves the subsystem bootedFromBus, then runs the bus boot
 * entry point with that name. The booted subsystem is checked by invoking getSomeValue on its main
 * module through the host's messaging. The call must return 2.5 within five seconds.
 */
package org.galvirio.ccs.startup;

import org.junit.Assert;
import org.junit.Test;
import org.galvirio.ccs.bus.MessagingFactory;
import org.galvirio.ccs.bus.ModuleInvokerCommand;
import org.galvirio.ccs.bus.utils.SynchronousCommandAgent;
import org.galvirio.ccs.messaging.CcsTestCaseTemplate;
import org.galvirio.ccs.stubs.boot.BootHost;

/** A process booting from the bus builds and starts the subsystem that the boot host sends it. */
public class SubsystemBootFromBusTest extends CcsTestCaseTemplate {

    @Test
    public void bootsTheSubsystemOfTheBootCommand() throws Exception {
        MessagingFactory host = MessagingFactory.getInstance().forSubsystem("bootHost");
        // The host begins serving before main runs, so the booting process has a subsystem to
        // receive.
        BootHost.serve(host, "bootedFromBus");
        SubsystemBootFromBus.main(new String[]{"bootedFromBus"});
        Object value = new SynchronousCommandAgent(host).invoke(new ModuleInvokerCommand("bootedFromBus/main", "getSomeValue", new Object[0]), 5000);
        Assert.assertEquals(2.5, value);
        host.shutdownBusAccess();
    }
}
