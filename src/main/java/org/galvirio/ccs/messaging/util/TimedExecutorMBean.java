/*
 * JMX view of the executor; ThreadPoolExecutor's own public methods supply the three count
 * getters.
 */
package org.galvirio.ccs.messaging.util;

@Deprecated
public interface TimedExecutorMBean {

    String getName();

    int getActiveCount();

    long getCompletedTaskCount();

    long getTaskCount();

    int getQueueSize();

    int getMillisWaiting();

    int getMillisExecuting();
}
