// Stand-in for the boot host, another program that can't be had here: it answers each BootStatus
// of the old bus with the BootCommand that carries the description of the subsystem named in it
// (<name>.groovy, found as a resource), as the boot host does from its configuration database.
package org.galvirio.ccs.stubs.boot;

import java.io.Serializable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

import org.galvirio.ccs.bus.MessagingFactory;
import org.galvirio.ccs.bus.StatusListener;
import org.galvirio.ccs.config.BootCommand;
import org.galvirio.ccs.config.BootStatus;
import org.galvirio.ccs.config.SubsystemDescription;
import org.galvirio.ccs.startup.BootUtils;

/**
 * The boot host: answers the subsystems that boot from the bus with their descriptions. Those
 * named at its start are read at once, so that their answer comes within the second a booting
 * subsystem waits; the others are read when asked for.
 */
public class BootHost {

    /** Answers, on the old bus of the factory, the BootStatus of every subsystem booting from it. */
    public static void serve(MessagingFactory bus, String... descriptions) {
        Map<String, SubsystemDescription> read = new ConcurrentHashMap<>();
        for (String name : descriptions) {
            read.put(name, BootUtils.buildSubsystemDescription(name));
        }
        bus.addStatusListener((StatusListener) status -> {
            if (status instanceof BootStatus) {
                String name = ((BootStatus) status).getSubsystemName();
                try {
                    SubsystemDescription d = read.computeIfAbsent(name, BootUtils::buildSubsystemDescription);
                    bus.sendCommand(new BootCommand(status.getOrigin(), name, "", d.getTag(), (Serializable) d));
                    System.out.println("Sent the description " + name + " to " + status.getOrigin());
                } catch (RuntimeException x) {
                    System.out.println("No boot for " + name + ": " + x.getMessage());
                }
            }
        });
    }

    /** Runs the boot host on the old bus, with the descriptions named read at once, until the program is stopped. */
    public static void main(String[] args) throws InterruptedException {
        serve(MessagingFactory.getInstance().forSubsystem("boot-host"), args);
        System.out.println("Boot host ready");
        new CountDownLatch(1).await();
    }
}
