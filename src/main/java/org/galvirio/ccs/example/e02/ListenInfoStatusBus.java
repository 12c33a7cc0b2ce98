package org.galvirio.ccs.example.e02;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.galvirio.ccs.Subsystem;
import org.galvirio.ccs.bootstrap.BootstrapResourceUtils;
import org.galvirio.ccs.bus.MessagingFactory;
import org.galvirio.ccs.bus.ModuleInvokerCommand;
import org.galvirio.ccs.bus.Status;
import org.galvirio.ccs.bus.ValueNotification;
import org.galvirio.ccs.bus.data.KeyValueData;
import org.galvirio.ccs.bus.data.KeyValueDataList;
import org.galvirio.ccs.bus.messages.StatusSubsystemData;
import org.galvirio.ccs.bus.states.PhaseState;
import org.galvirio.ccs.framework.Module;

/**
 * The bus side of example e03: once the subsystem of its owner runs, each value the subsystem
 * publishes on its status bus goes, as a {@link ValueNotification}, to the owner's
 * {@code processStatusInfo}; {@link #commandOffset} sends the signal module (named by the property
 * {@code org.galvirio.ccs.example.signal}, {@code signal} by default) the old-bus command
 * {@code setDc <value>}.
 */
public class ListenInfoStatusBus {

    private static final ScheduledExecutorService WAITER = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "e03-listener");
        t.setDaemon(true);
        return t;
    });

    private final main_e03 owner;
    private ScheduledFuture<?> waiting;

    /** Listens for the owner (a {@link main_e03}) once its subsystem has started. */
    @Deprecated
    public ListenInfoStatusBus(Module owner) {
        this.owner = (main_e03) owner;
        waiting = WAITER.scheduleWithFixedDelay(this::listenOnceStarted, 100, 100, TimeUnit.MILLISECONDS);
    }

    private synchronized void listenOnceStarted() {
        Subsystem s = owner.getSubsystem();
        if (s == null || !s.isInState(PhaseState.OPERATIONAL) || waiting == null) {
            return;
        }
        waiting.cancel(false);
        waiting = null;
        // The subsystem's own statuses, which its bus access does not give by default.
        s.getMessagingAccess().addStatusMessageListener(m -> {
            if (m instanceof StatusSubsystemData) {
                KeyValueData d = ((StatusSubsystemData) m).getObject();
                for (KeyValueData v : d instanceof KeyValueDataList ? ((KeyValueDataList) d).getListOfKeyValueData() : java.util.List.of(d)) {
                    if (!(v.getValue() instanceof Status)) {
                        long time = v.getCCSTimeStamp() == null ? System.currentTimeMillis() : v.getCCSTimeStamp().getUTCInstant().toEpochMilli();
                        owner.processStatusInfo(new ValueNotification(v.getKey(), v.getValue(), time));
                    }
                }
            }
        }, m -> s.getName().equals(m.getOriginAgentInfo().getName()));
    }

    /** Sends the signal module of the owner's subsystem the offset as its DC level. */
    public void commandOffset(String value) {
        Subsystem s = owner.getSubsystem();
        String signal = BootstrapResourceUtils.getBootstrapSystemProperties().getProperty("org.galvirio.ccs.example.signal", "signal");
        Module.log.info("e03 offset " + value + " sent to " + signal);
        MessagingFactory.getInstance().forSubsystem(s.getName()).sendCommand(new ModuleInvokerCommand(s.getName() + "/" + signal, "setDc", new Object[]{value}));
    }
}
