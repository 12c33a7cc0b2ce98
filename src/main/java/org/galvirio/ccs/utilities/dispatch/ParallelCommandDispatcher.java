package org.galvirio.ccs.utilities.dispatch;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.logging.Level;

public class ParallelCommandDispatcher<T> {

    private final ExecutorService loop;
    /**
     * Copy-on-write, so dispatchCommand iterates a snapshot, and executants added or removed
     * meanwhile never break the loop.
     */
    private final CopyOnWriteArrayList<T> list = new CopyOnWriteArrayList<>();

    static class DoIt<T2> implements Runnable {

        public final T2 executant;
        public final CommandFor<T2> command;

        DoIt(T2 executant, CommandFor<T2> command) {

            this.executant = executant;
            this.command = command;
        }

        @Override
        public void run() {
            // Logged here because the Future returned by submit is discarded, which would
            // otherwise hide the exception.
            try {
                command.invokeOn(executant);
            } catch (Exception exc) {
                PackCst.CURLOG.log(Level.SEVERE, "while executing :", exc);
            }
        }
    }

    /**
     * Default constructor. Make a dispatcher with the default Executor Service.
     */
    ParallelCommandDispatcher() {
        loop = PackCst.EXECUTOR_SERVICE;
    }

    /**
     * Creates a dispatcher using the given service.
     *
     * @param execService the service that runs the dispatched commands
     */
    ParallelCommandDispatcher(ExecutorService execService) {
        this.loop = execService;
    }

    /**
     * Creates a dispatcher using either the shared single-thread service or
     * the default service.
     *
     * @param singleThread true to dispatch on a single thread
     */
    public ParallelCommandDispatcher(boolean singleThread) {
        if (singleThread) {
            loop = PackCst.SINGLE_THREAD;
        } else {
            loop = PackCst.EXECUTOR_SERVICE;
        }
    }

    public void addExecutant(T executant) {
        list.add(executant);
    }

    public void removeExecutant(T executant) {
        list.remove(executant);
    }

    /**
     * Submits one task per executant and returns without waiting. An executant added twice runs
     * the command twice, and an empty list submits nothing.
     */
    public void dispatchCommand(CommandFor<T> command) {
        for (T t : list) {
            loop.submit(new DoIt(t, command));
        }
    }
}
