/*
 * Contract for a dispatcher that runs incoming tasks tagged by bus and string keys and outgoing
 * tasks tagged by bus and order, and publishes timing statistics. Status readings are indexed by
 * direction, bus, order, stage and the position of a configured reporting period, and listeners
 * hear of each new status.
 */
package org.galvirio.ccs.messaging.util;

import org.galvirio.ccs.bus.definition.Bus;

public interface Dispatcher {

    public static enum Order {
        NORM, OOB_CC, OOB
    }

    public static enum Stat {
        MAX, AVERAGE
    }

    public static enum Stage {
        START, WAIT, RUN, SUBMIT
    }

    default void initialize() {
    }

    default void shutdown() {
    }

    public void in(Runnable task, Bus bus, String... keys);

    public void out(Runnable task, Bus bus, Order order);

    public Status getStatus();

    public void addStatusListener(StatusListener listener);

    public void removeStatusListener(StatusListener listener);

    public interface Task extends Runnable {

        public void stageEnded(Stage... stages);
    }

    public interface StatusListener {

        public void statusChanged(Status status);
    }

    public interface Status {

        public long getTime(boolean incoming, Bus bus, Order order, Stage stage, Stat stat, int periodID);

        public long getCompletedTasks(boolean incoming, Bus bus, Order order, Stage stage, int periodID);
    }

}
