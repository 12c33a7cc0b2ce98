/*
 * Keeps the agent's periodic tasks by name and submits them to the agent's scheduler only while
 * the started flag is set. The tasks map holds every task ever scheduled, and the running map
 * holds the future of each submitted one. start submits them all, stop cancels them but keeps the
 * tasks, and a period change cancels the task's future and submits it again. Scheduling and period
 * changes share the instance lock with start and stop, so a task is not submitted twice.
 */
package org.galvirio.ccs.services;

import java.time.Duration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.galvirio.ccs.Agent;
import org.galvirio.ccs.framework.AgentPeriodicTask;
import org.galvirio.ccs.utilities.logging.Logger;

/**
 * Runs the agent's periodic tasks. Tasks scheduled before the agent starts run once it has
 * started; a task's period can be changed while it runs.
 */
public class AgentPeriodicTaskService implements AgentService {

    private static final Logger log = Logger.getLogger("org.galvirio.ccs.periodictasks");
    private final Agent agent;
    private final Map<String, AgentPeriodicTask> tasks = new ConcurrentHashMap<>();
    private final Map<String, ScheduledFuture<?>> running = new ConcurrentHashMap<>();
    private volatile boolean started;

    public AgentPeriodicTaskService(Agent agent) {
        this.agent = agent;
    }

    public synchronized void scheduleAgentPeriodicTask(AgentPeriodicTask task) {
        // putIfAbsent keeps the first task under a name; a duplicate is refused before anything is
        // submitted.
        if (tasks.putIfAbsent(task.getName(), task) != null) {
            throw new IllegalArgumentException("A periodic task named " + task.getName() + " is already scheduled");
        }
        if (started) {
            schedule(task);
        }
    }

    public Duration getPeriodicTaskPeriod(String name) {
        return task(name).getPeriod();
    }

    public synchronized void setPeriodicTaskPeriod(String name, Duration period) {
        AgentPeriodicTask t = task(name);
        t.setPeriod(period);
        if (started) {
            ScheduledFuture<?> f = running.remove(name);
            if (f != null) {
                // Passing false lets a run in progress finish. The task is then resubmitted with
                // the new period, and its first run comes at once.
                f.cancel(false);
            }
            schedule(t);
        }
    }

    public java.util.Collection<AgentPeriodicTask> getPeriodicTasks() {
        return tasks.values();
    }

    private AgentPeriodicTask task(String name) {
        AgentPeriodicTask t = tasks.get(name);
        if (t == null) {
            throw new IllegalArgumentException("No periodic task named " + name);
        }
        return t;
    }

    /** Starts the tasks; called by the agent when it starts. */
    public synchronized void start() {
        started = true;
        tasks.values().forEach(this::schedule);
    }

    /** Stops the tasks; called by the agent when it stops. */
    public synchronized void stop() {
        started = false;
        // The tasks stay in the map, so a later start submits each of them again.
        running.values().forEach(f -> f.cancel(false));
        running.clear();
    }

    private void schedule(AgentPeriodicTask t) {
        ScheduledExecutorService s = agent.getScheduler();
        // A period under one millisecond is raised to 1 ms, because the scheduler refuses periods
        // that are not positive; Duration.ofNanos(500) gives toMillis 0, so the period becomes 1.
        long p = Math.max(1, t.getPeriod().toMillis());
        Runnable r = () -> {
            try {
                t.getTask().run();
            } catch (RuntimeException x) {
                log.log(t.getLogLevel(), "Periodic task " + t.getName() + " failed", x);
            }
        };
        running.put(t.getName(), t.isFixedRate() ? s.scheduleAtFixedRate(r, 0, p, TimeUnit.MILLISECONDS)
                : s.scheduleWithFixedDelay(r, 0, p, TimeUnit.MILLISECONDS));
    }
}
