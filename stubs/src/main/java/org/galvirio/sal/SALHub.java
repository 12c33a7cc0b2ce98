package org.galvirio.sal;

import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.BiConsumer;

import org.galvirio.sal.watcher.Watcher;

/**
 * Stand-in for the SAL network: one hub in the process. It carries each logged event to the
 * managers reading that CSC's events and to the simulated CSCs that observe all events, and
 * hands each command to the simulated CSC it is for: the Watcher, MTMount and MTRotator.
 */
public final class SALHub {

    /** A simulated CSC: carries out the commands sent to it. */
    public interface CSC {

        void command(SALCommand command, SALCommandResponse response) throws SALException;
    }

    private static SALHub hub;
    private final Map<String, List<BlockingQueue<SALEvent>>> readers = new ConcurrentHashMap<>();
    private final Map<String, CSC> cscs = new ConcurrentHashMap<>();
    private final List<BiConsumer<String, SALEvent>> observers = new CopyOnWriteArrayList<>();
    private final ExecutorService commands = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "sal-command");
        t.setDaemon(true);
        return t;
    });

    public static synchronized SALHub get() {
        if (hub == null) {
            hub = new SALHub();
            hub.register(Watcher.NAME, new Watcher(hub));
            hub.register("MTMount", new MotionLockCSC("MTMount"));
            hub.register("MTRotator", new MotionLockCSC("MTRotator"));
        }
        return hub;
    }

    public void register(String cscName, CSC csc) {
        cscs.put(cscName, csc);
    }

    /** The simulated CSC of that name, or null. */
    public CSC getCSC(String cscName) {
        return cscs.get(cscName);
    }

    /** Calls the observer with the CSC name and event of each event logged. */
    public void addObserver(BiConsumer<String, SALEvent> observer) {
        observers.add(observer);
    }

    BlockingQueue<SALEvent> subscribe(String cscName) {
        BlockingQueue<SALEvent> q = new LinkedBlockingQueue<>();
        readers.computeIfAbsent(cscName, k -> new CopyOnWriteArrayList<>()).add(q);
        return q;
    }

    public void logEvent(String cscName, SALEvent event) {
        for (BlockingQueue<SALEvent> q : readers.getOrDefault(cscName, List.of())) {
            q.add(event);
        }
        for (BiConsumer<String, SALEvent> o : observers) {
            o.accept(cscName, event);
        }
    }

    /** Sends the command to its CSC; with no such CSC, no one acknowledges it. */
    SALCommandResponse issueCommand(String cscName, SALCommand command) {
        SALCommandResponse response = new SALCommandResponse();
        CSC csc = cscs.get(cscName);
        if (csc != null) {
            commands.execute(() -> {
                try {
                    csc.command(command, response);
                } catch (SALException | RuntimeException x) {
                    response.fail(-1, x.getMessage());
                }
            });
        }
        return response;
    }
}
