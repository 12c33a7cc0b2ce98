/*
 * Creates two messaging layers, a console named exchange-a and a worker named exchange-b, and
 * checks traffic in both directions between them. First the worker's heartbeat must reach the
 * console's status listener. Then the console sends a command addressed to the worker by name, and
 * the worker's executor answers on the bus with an ack followed by a result. Latches with
 * five-second limits turn the asynchronous callbacks into ordered checks. Both layers are shut
 * down in the finally block, so a failed assertion still releases bus access.
 */
package org.galvirio.ccs.messaging;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Assert;
import org.junit.Test;
import org.galvirio.ccs.bus.data.AgentInfo;
import org.galvirio.ccs.bus.messages.CommandAck;
import org.galvirio.ccs.bus.messages.CommandNack;
import org.galvirio.ccs.bus.messages.CommandResult;
import org.galvirio.ccs.bus.messages.CommandRequest;
import org.galvirio.ccs.bus.messages.StatusHeartBeat;

/** Two messaging layers on the in-process mock transport exchange a status, then a command. */
public class MockTransportExchangeTest {

    @Test
    public void statusThenCommandAndReply() throws Exception {
        AgentMessagingLayer a = AgentMessagingLayer.createInstance(new AgentInfo("exchange-a", AgentInfo.AgentType.CONSOLE));
        AgentMessagingLayer b = AgentMessagingLayer.createInstance(new AgentInfo("exchange-b", AgentInfo.AgentType.WORKER));
        try {
            CountDownLatch status = new CountDownLatch(1);
            // Registered before b sends its heartbeat, so the single status message has a listener
            // when it arrives.
            a.addStatusMessageListener(m -> status.countDown());
            // Two replies go back for each request, the ack first and then the result. The result
            // joins the command and its first argument, so "echo hello" gives "echo" + " " +
            // "hello".
            b.setCommandExecutor(req -> {
                b.sendCommandReply(new CommandAck(req));
                b.sendCommandReply(new CommandResult(req, req.getCommand() + " " + req.getArguments()[0]));
            });
            b.sendStatusMessage(new StatusHeartBeat(1000));
            Assert.assertTrue("status received", status.await(5, TimeUnit.SECONDS));

            // The callbacks may run on transport threads, so the list is copy-on-write. An ack
            // only records itself; a nack or a result also counts down the latch, which ends the
            // wait.
            List<Object> replies = new CopyOnWriteArrayList<>();
            CountDownLatch done = new CountDownLatch(1);
            a.sendCommandRequest(new CommandRequest("exchange-b", "echo hello"), new CommandOriginator() {
                public void processAck(CommandAck ack) {
                    replies.add("ack");
                }

                public void processNack(CommandNack nack) {
                    replies.add(nack);
                    done.countDown();
                }

                public void processResult(CommandResult result) {
                    replies.add(result.getResult());
                    done.countDown();
                }
            });
            Assert.assertTrue("reply received", done.await(5, TimeUnit.SECONDS));
            // The order is checked too: the ack must be delivered before the result.
            Assert.assertEquals(List.of("ack", "echo hello"), replies);
        } finally {
            a.shutdownBusAccess();
            b.shutdownBusAccess();
        }
    }
}
