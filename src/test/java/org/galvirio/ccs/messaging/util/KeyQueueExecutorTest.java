package org.galvirio.ccs.messaging.util;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

public class KeyQueueExecutorTest {

    /** An executor that never ran a task terminates once shut down. */
    @Test
    public void idleExecutorTerminatesOnShutdown() throws Exception {
        KeyQueueExecutor exec = new KeyQueueExecutor("test", 2);
        exec.shutdown();
        assertTrue(exec.awaitTermination(5, TimeUnit.SECONDS));
    }
}
