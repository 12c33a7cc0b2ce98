/*
 * Runs submitted tasks on a capped number of worker threads while keeping tasks that share a key
 * in submission order. A task starts at once only when a worker slot is free and none of its keys
 * belongs to an earlier unfinished task; otherwise it waits in a FIFO queue. When a worker
 * finishes a task, finishTask releases that task's keys. It then hands the same thread the next
 * runnable queued task, possibly starting extra workers, or lets the thread go. Bookkeeping is
 * guarded by the executor's monitor, while tasks run outside it.
 */
package org.galvirio.ccs.messaging.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.galvirio.ccs.utilities.logging.Logger;

/**
 * A <code>KeyQueueExecutor</code> is an executor for tasks that
 * block on some unique key, and, therefore, should be run in a FIFO order. For
 * example, if a task A acts on a resource named "100", and two tasks, B and C
 * also need that resource, a <code>KeyQueueExecutor</code> can ensure that these
 * tasks will execute in the order they were submitted, namely A, B, and C,
 * although other tasks may intersperse with them. Furthermore, multiple threads
 * can be used to process tasks concurrently, although thread safety of the task
 * itself is not guaranteed.
 */
public class KeyQueueExecutor {

    private final String name;
    private final int maxThreads;
    /**
     * Number of worker loops currently holding a slot.
     */
    private int threads = 0;
    /**
     * Keys of tasks now running on workers.
     */
    private final HashSet<String> blockedKeys = new HashSet<>();
    private final LinkedList<Task> queue = new LinkedList<>();
    /**
     * Next task id, and also the shutdown flag: -1 marks the executor as shut down.
     */
    private long taskID = 0;
    /**
     * Per key, how many submitted tasks using it have not finished, queued or running. Entries
     * reaching zero are removed, so the key set holds exactly the keys still in use.
     */
    private final HashMap<String, Integer> keyCounts = new HashMap<>();
    private final ThreadPoolExecutor exec;
    private Logger logger;

    public KeyQueueExecutor(String name, int maxThreads) {
        this.name = name;
        this.maxThreads = maxThreads;
        ThreadFactory threadFactory = new ThreadFactory() {
            private final ThreadFactory delegate = Executors.defaultThreadFactory();

            @Override
            public Thread newThread(Runnable r) {
                Thread thread = delegate.newThread(r);
                thread.setDaemon(true);
                thread.setName(name);
                thread.setUncaughtExceptionHandler((t, x) -> {
                    if (KeyQueueExecutor.this.logger != null) {
                        KeyQueueExecutor.this.logger.error("Exception thrown by KeyQueueExecutor worker thread. This should not happen.", x);
                    }
                });
                return thread;
            }
        };
        // A SynchronousQueue hands each execute straight to a thread, creating one if none is
        // idle, so the pool never queues. Concurrency is capped by the threads counter instead,
        // and idle threads end after 70 seconds.
        exec = new ThreadPoolExecutor(1, Integer.MAX_VALUE, 70, TimeUnit.SECONDS, new SynchronousQueue(), threadFactory);
    }

    public synchronized void setLogger(Logger logger) {
        this.logger = logger;
    }
    
    public synchronized void shutdown() {
        // Rejects new tasks but lets queued ones finish. The pool shuts down now if nothing runs,
        // else once a finishing task finds the queue empty.
        taskID = -1;
        if (threads == 0 && queue.isEmpty()) {
            exec.shutdown();
        }
    }

    public synchronized void shutdownNow() {
        taskID = -1;
        // Interrupts running workers and drops queued tasks without running them.
        exec.shutdownNow();
        queue.clear();
    }

    public boolean awaitTermination(long timeout, TimeUnit unit) throws InterruptedException {
        return exec.awaitTermination(timeout, unit);
    }

    public String getName() {
        return name;
    }

    public synchronized void execute(Runnable command, String... keys) {
        if (taskID < 0 || exec.isShutdown()) {
            throw new RejectedExecutionException("KeyQueueExecutor" + name + " is shut down");
        }
        Task task = new Task(command, keys);
        // Checking keyCounts rather than blockedKeys also blocks on queued tasks. With A on key
        // "100" running and B on "100" queued, a later C on "100" queues behind B instead of
        // overtaking it. A task without keys is queued only when every slot is taken.
        if (threads == maxThreads || task.isBlocked(keyCounts.keySet())) {
            queue.addLast(task);
        } else {
            threads++;
            blockedKeys.addAll(task.getKeys());
            exec.execute(new MasterTask(task));
        }
        // Counted after the blocking check so a task is never blocked by its own keys.
        for (String key : keys) {
            keyCounts.compute(key, (k, v) -> v == null ? 1 : v + 1);
        }
    }

    private synchronized Task finishTask(Task prevTask) {
        // Runs on the worker that just finished; returns the task it should run next, or null
        // after giving up its slot.
        removeTaskKeys(prevTask);
        List<String> prevKeys = prevTask.getKeys();
        Task out = null;
        // With every slot taken no new worker can start, so at most one queued task continues on
        // this thread.
        if (threads == maxThreads) {
            out = fetchFirstNonBlockedTask();
        } else {
            switch (prevKeys.size()) {
                case 0:
                    // A task with no keys released nothing, so the worker ends without looking at
                    // the queue.
                    threads--;
                    break;
                case 1:
                    // Releasing one key can unblock a queued task for this thread to take.
                    out = fetchFirstNonBlockedTask();
                    break;
                default:
                    // The first task found continues on this thread. Each further one, up to
                    // maxThreads - threads + 1 in total, starts a new worker.
                    int n = maxThreads - threads + 1;
                    // block starts from running keys and grows with every queued task passed over,
                    // so no task overtakes an earlier queued task sharing a key. For example, with
                    // maxThreads 4 and threads 2, up to 3 tasks are taken and threads reaches 4.
                    HashSet<String> block = new HashSet<>(blockedKeys);
                    List<Task> nextTasks = new ArrayList<>(n);
                    Iterator<Task> it = queue.iterator();
                    while (n > 0 && it.hasNext()) {
                        Task task = it.next();
                        if (!task.isBlocked(block)) {
                            nextTasks.add(task);
                            it.remove();
                            blockedKeys.addAll(task.getKeys());
                            n--;
                        }
                        block.addAll(task.getKeys());
                    }
                    if (nextTasks.isEmpty()) {
                        // Nothing runnable, so this worker gives up its slot.
                        threads--;
                    } else {
                        for (int i = 1; i < nextTasks.size(); i++) {
                            threads++;
                            exec.execute(new MasterTask(nextTasks.get(i)));
                        }
                        out = nextTasks.get(0);
                    }
                    break;
            }
        }
        // After shutdown, the pool is shut down once the queue drains; workers already running
        // still finish their current work.
        if (taskID < 0 && queue.isEmpty()) {
            exec.shutdown();
        }
        return out;
    }

    private void removeTaskKeys(Task task) {
        List<String> keys = task.getKeys();
        switch (keys.size()) {
            case 0:
                break;
            case 1:
                String key = keys.get(0);
                blockedKeys.remove(key);
                // Decrements the count and removes the entry at zero, so keyCounts.keySet() only
                // holds keys still in use.
                keyCounts.compute(key, (k, v) -> {
                    int count = v - 1;
                    return count == 0 ? null : count;
                });
                break;
            default:
                blockedKeys.removeAll(keys);
                for (String kk : keys) {
                    keyCounts.compute(kk, (k, v) -> {
                        int count = v - 1;
                        return count == 0 ? null : count;
                    });
                }
                break;
        }
    }

    private Task fetchFirstNonBlockedTask() {
        // Keys of skipped queued tasks join the block set, so a later task cannot overtake an
        // earlier one with a shared key. For example, if X on "a" and "b" is blocked by a running
        // "a", a queued Y on "b" stays blocked too.
        HashSet<String> block = new HashSet<>(blockedKeys);
        Iterator<Task> it = queue.iterator();
        while (it.hasNext()) {
            Task task = it.next();
            if (!task.isBlocked(block)) {
                it.remove();
                blockedKeys.addAll(task.getKeys());
                return task;
            } else {
                block.addAll(task.getKeys());
            }
        }
        // No runnable task: the calling worker will end, so its slot is released here.
        threads--;
        return null;
    }

    private class Task implements Runnable {

        private final Runnable runnable;
        private final String[] keys;
        private final long id;

        Task(Runnable runnable, String... key) {
            this.keys = key;
            this.runnable = runnable;
            // Read and incremented under the executor lock, since tasks are created only inside
            // execute.
            this.id = taskID++;
        }

        List<String> getKeys() {
            return Arrays.asList(keys);
        }

        /**
         * True if any of the keys is in the given set.
         */
        boolean isBlocked(Set<String> block) {
            switch (keys.length) {
                case 0:
                    return false;
                case 1:
                    return block.contains(keys[0]);
                default:
                    for (String key : keys) {
                        if (block.contains(key)) {
                            return true;
                        }
                    }
                    return false;
            }
        }

        @Override
        public void run() {
            runnable.run();
        }

        @Override
        public String toString() {
            return "Task " + id + " keys: " + Arrays.deepToString(keys);
        }

    }

    private class MasterTask implements Runnable {

        private Task current;

        MasterTask(Task firstTask) {
            this.current = firstTask;
        }

        @Override
        public void run() {
            try {
                // Keeps running tasks on this thread until finishTask hands back none.
                while (current != null) {
                    // For example, executor "exec" running a task with keys "a" and "b" names the
                    // thread "exec_a_b".
                    Thread.currentThread().setName(name + "_" + String.join("_", current.getKeys()));
                    try {
                        current.run();
                    } catch (Throwable x) {
                        if(logger != null)  {
                            logger.error("Exception thrown by a task submitted to KeyQueueExecutor " + name, x);
                        }
                    } finally {
                        try {
                            Thread.currentThread().setName(name);
                        } catch (Throwable y) {
                        }
                    }
                    current = finishTask(current);
                }
            } catch (Throwable t) {
                if(logger != null)  {
                    logger.error("Exception in MasterTask of KeyQueueExecutor " + name, t);
                }
            }
        }

    }

}
