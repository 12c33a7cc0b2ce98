/*
 * Bridges the bus messaging API onto JMS. Each add-listener call opens a topic session and a
 * subscriber for command, status or log traffic, and the matching remove call closes both, using
 * maps that tie listeners to subscribers and subscribers to sessions. Command messages go to a
 * fixed thread pool, where MessageHandler stores the incoming correlation ID, reply destination,
 * origin and command in thread-local fields before calling the listener. reply, isReplyRequested
 * and noAutoReply read those fields, so they act on the handled command only on that handler's
 * thread. Each send method opens a fresh session and publisher, fills an object message and passes
 * it to sendMessage.
 */
package org.galvirio.ccs.bus.jms;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.MessageProducer;
import javax.jms.ObjectMessage;
import javax.jms.Queue;
import javax.jms.Session;

import org.galvirio.ccs.bus.BusMembershipListener;
import org.galvirio.ccs.bus.Command;
import org.galvirio.ccs.bus.CommandAck;
import org.galvirio.ccs.bus.CommandAckOrReply;
import org.galvirio.ccs.bus.CommandListener;
import org.galvirio.ccs.bus.CommandReply;
import org.galvirio.ccs.bus.LogEvent;
import org.galvirio.ccs.bus.LogListener;
import org.galvirio.ccs.bus.MessagingFactory;
import org.galvirio.ccs.bus.PriorityLevel;
import org.galvirio.ccs.bus.Status;
import org.galvirio.ccs.bus.StatusListener;
import org.galvirio.ccs.bus.StatusListens;
import org.galvirio.ccs.utilities.logging.Logger;

public class JMSMessagingFactory extends MessagingFactory {

    /**
     * Per-thread context of the command being handled, set in MessageHandler.run and read by
     * reply, isReplyRequested, noAutoReply, sendCommand and sendMessage. Values stay on a pool
     * thread until a later message handled there overwrites them.
     */
    ThreadLocal<String> localCorrelID= new ThreadLocal<String>();
    ThreadLocal<Destination> localReplyTo= new ThreadLocal<Destination>();
    ThreadLocal<String> localOrigin= new ThreadLocal<String>();
    ThreadLocal<Command> localCommand= new ThreadLocal<Command>();

    /**
     * Random per-instance key stamped onto every command this factory sends, exposed through
     * getToken.
     */
    String token = UUID.randomUUID().toString();

    public String getToken()
    {
     return token;
    }


    protected static Logger log = Logger.getLogger("org.galvirio.ccs.bus.jms.JMSMessagingFactory");
    /**
     * Five worker threads run MessageHandler tasks, so up to five command callbacks run at once
     * and a slow listener does not hold the JMS delivery thread.
     */
    ExecutorService exec = Executors.newFixedThreadPool(5);

    /**
     * Each listener map holds the subscriber created for that listener, and consumerSessionMap
     * holds the session each subscriber was opened on, so removal can close both.
     */
    Map<CommandListener, MessageConsumer> commandListenerMap= new ConcurrentHashMap<CommandListener, MessageConsumer>();
    /**
     * Holds the message listener from the most recent addCommandListener call only; each new call
     * replaces it.
     */
    MessageListener commandMessageListener;
    Map<StatusListens, MessageConsumer> statusListenerMap= new ConcurrentHashMap<StatusListens, MessageConsumer>();
    Map<LogListener, MessageConsumer> logListenerMap= new ConcurrentHashMap<LogListener, MessageConsumer>();
    Map<MessageConsumer, Session> consumerSessionMap= new ConcurrentHashMap<MessageConsumer, Session>();

    @Override
    public void addCommandListener(final CommandListener l) {
        addCommandListener(l, null);
    }

    @Override
    public void addCommandListener(final CommandListener l, String selector) {
        log.debug("adding command listener, selector='"+selector+"'");
        Session session= TopicSessionFactory.getSessionFactory().getTopicSession();
        MessageConsumer sub;
        // A null selector uses the overload without one, so every message on the command topic is
        // received; otherwise JMS filters deliveries by the selector string.
        sub = (selector == null) ? 
                TopicSessionFactory.getSessionFactory().getCommandSubscriber(session) : 
                TopicSessionFactory.getSessionFactory().getCommandSubscriber(session, selector);

        try {
            MessageListener ml= new MessageListener() {
                @Override
                public void onMessage(final Message msg) {
                    // Non-object messages are logged and dropped; object messages are not
                    // deserialized here but later on a pool thread.
                    if (msg instanceof ObjectMessage) {
                        log.debug("MessageListener got jms message on command");
                        MessageHandler mh= new MessageHandler((ObjectMessage) msg, l);
                        exec.execute(mh);
                    } else log.warn("Message  type "+msg.getClass().getName()+" not handled "+msg);
                }
            };
            // Both maps are filled before the listener is attached, so a delivery that arrives at
            // once already finds the subscriber registered. Adding the same listener again maps it
            // to the newest subscriber.
            commandListenerMap.put(l, sub);
            consumerSessionMap.put(sub, session);
            sub.setMessageListener(ml);
            commandMessageListener= ml;
        } catch (JMSException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void removeCommandListener(CommandListener l) {
        MessageConsumer sub= commandListenerMap.get(l);
        // Unknown or already removed listeners are ignored.
        if (sub == null) return;
        try {
            // The listener is detached before closing, so no new deliveries start. If any close
            // throws, the map entry is kept and the error is rethrown unchecked.
            sub.setMessageListener(null);
            sub.close();
            closeSessionOf(sub);
        } catch (JMSException e) {
            throw new RuntimeException(e);
        }
        commandListenerMap.remove(l);
    }

    /**
     * Runs one command-topic message on a pool thread and dispatches it by payload class to
     * onCommand, onReply or onAck. Other payload classes are logged.
     */
    class MessageHandler implements Runnable {
        ObjectMessage msg;
        CommandListener l;
        public MessageHandler(final ObjectMessage msg, CommandListener l)
        {
            this.msg= msg;
            this.l= l;
        }
        @Override
        public void run() {
            try {
                Object payload= msg.getObject();
                if (payload instanceof Command) {
                    // All four context values are set before onCommand, so a listener calling
                    // reply or sendCommand on this thread picks up this command's correlation ID,
                    // reply destination and origin.
                    localCorrelID.set(msg.getJMSCorrelationID());
                    localReplyTo.set(msg.getJMSReplyTo());
                    localOrigin.set(((Command) payload).getOrigin());
                    localCommand.set((Command)payload);
                    l.onCommand((Command) payload);
                }
                else if (payload instanceof CommandReply) {
                    localCorrelID.set(msg.getJMSCorrelationID());
                    // Replies and acks clear reply-to and origin, so isReplyRequested is false
                    // while they are handled. The correlation ID is still taken from the message.
                    localReplyTo.set(null);
                    localOrigin.set(null);
                    l.onReply((CommandReply) payload);
                }
                else if (payload instanceof CommandAck) {
                    localCorrelID.set(msg.getJMSCorrelationID());
                    localReplyTo.set(null);
                    localOrigin.set(null);
                    l.onAck((CommandAck) payload);
                }
                else log.warn("Message payload type "+payload.getClass().getName()+" not handled "+payload);
            } catch (JMSException e) {
                // A failure to read the payload is logged, not rethrown, so the pool thread goes
                // on to later tasks.
                log.error("Problem receiving message, class not handled?", e);
            }

        }
    }

    @Override
    public void addStatusListener(final StatusListens l) {
        addStatusListener(l, null);
    }


    @Override
    public void addStatusListener(final StatusListens l, String selector) {

        log.debug("adding status listener, selector='"+selector+"'");
        Session session= TopicSessionFactory.getSessionFactory().getTopicSession();
        MessageConsumer sub;
        // Unlike the command case, the selector is passed through even when it is null.
        sub = TopicSessionFactory.getSessionFactory().getStatusSubscriber(session, selector);

        MessageListener ml= new MessageListener() {
            @Override
            public void onMessage(final Message msg) {
                if (msg instanceof ObjectMessage) {
                    ObjectMessage omsg= (ObjectMessage) msg;
                    Object payload;
                    log.debug("MessageListener got jms message on status");
                    try {
                        // Status messages are handled directly on the JMS delivery thread, not the
                        // pool. A payload read failure is rethrown as an unchecked exception from
                        // onMessage.
                        payload = omsg.getObject();
                    } catch (JMSException e) {
                        throw new RuntimeException(e);
                    }
                    if (payload instanceof Status) {
                        ((StatusListener) l).onStatus((Status)payload);
                    } else log.warn("Message payload type "+payload.getClass().getName()+" not handled "+payload);
                } else log.warn("Message  type "+msg.getClass().getName()+" not handled "+msg);
            }
        };
        try {
            // Same order as for commands: both maps are filled before delivery is switched on.
            statusListenerMap.put(l, sub);
            consumerSessionMap.put(sub, session);
            sub.setMessageListener(ml);
        } catch (JMSException e) {
            log.error(e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public void removeStatusListener(StatusListens l) {
        MessageConsumer sub= statusListenerMap.get(l);
        if (sub == null) return;
        try {
            sub.setMessageListener(null);
            sub.close();
            closeSessionOf(sub);
        } catch (JMSException e) {
            throw new RuntimeException(e);
        }
        statusListenerMap.remove(l);
    }



    @Override
    public void addLogListener(LogListener l) {
        addLogListener(l, null);
    }


    @Override
    public void addLogListener(final LogListener l, String selector) {

        log.debug("adding log listener, selector='"+selector+"'");
        Session session= TopicSessionFactory.getSessionFactory().getTopicSession();
        MessageConsumer sub;
        // Log subscriptions follow the same pattern as status, with their own map entry and
        // session.
        sub = TopicSessionFactory.getSessionFactory().getLogSubscriber(session, selector);

        MessageListener ml= new MessageListener() {
            @Override
            public void onMessage(final Message msg) {
                if (msg instanceof ObjectMessage) {
                    Object payload;
                    log.debug("MessageListener got jms message on log");
                    try {
                        // Log events are also handled on the delivery thread; a read failure is
                        // rethrown unchecked.
                        payload = ((ObjectMessage)msg).getObject();
                    } catch (JMSException e) {
                        throw new RuntimeException(e);
                    }
                    if (payload instanceof LogEvent) {
                        l.onLog((LogEvent)payload);
                    } else log.warn("Message payload type "+payload.getClass().getName()+" not handled "+payload);
                } else log.warn("Message  type "+msg.getClass().getName()+" not handled "+msg);
            }
        };
        try {
            logListenerMap.put(l, sub);
            consumerSessionMap.put(sub, session);
            sub.setMessageListener(ml);
        } catch (JMSException e) {
            log.error(e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public void removeLogListener(LogListener l) {
        MessageConsumer sub= logListenerMap.get(l);
        if (sub == null) return;
        try {
            sub.setMessageListener(null);
            sub.close();
            closeSessionOf(sub);
        } catch (JMSException e) {
            throw new RuntimeException(e);
        }
        logListenerMap.remove(l);
    }


    @Override
    public void sendCommand(Command cmd) {
        // Force commands to our defaults
        cmd.setKey(token);
        // Origin defaults to this subsystem's name. The correlation ID falls back first to the ID
        // of the command being handled on this thread, so a command sent from inside onCommand is
        // tied to that command. Only then does it fall back to a fresh random UUID.
        if (cmd.getOrigin() == null) cmd.setOrigin(MessagingFactory.getInstance().getSubsystemName());
        if (cmd.getCorrelId() == null) cmd.setCorrelId(localCorrelID.get());
        if (cmd.getCorrelId() == null) cmd.setCorrelId(UUID.randomUUID().toString());

        // Each send opens its own session and publisher, and sendMessage closes both.
        Session sess= TopicSessionFactory.getSessionFactory().getTopicSession();
        MessageProducer send = TopicSessionFactory.getSessionFactory().getCommandPublisher(sess);

        try {

            ObjectMessage m= sess.createObjectMessage();
            m.setObject(cmd);
            m.setJMSType(cmd.getMessageType());

            // The target is set as a string property, where JMS selectors can test it.
            m.setStringProperty("destination", cmd.getDestination());
            m.setJMSPriority(convertToJMSPriority(cmd.getPriorityLevel()));
            // The defaults above always leave a correlation ID, so it goes on the JMS header, and
            // sendMessage keeps it because it only fills a null one.
            if (cmd.getCorrelId() != null) m.setJMSCorrelationID(cmd.getCorrelId());
            log.debug("sending command "+cmd);
            sendMessage(m, sess, send);
            sess.close();
        } catch (JMSException e) {
            log.error(e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Maps levels onto the JMS 0 to 9 priority range: CRITICAL gives 9, OPERATION 5, INFO 4, DEBUG
     * 0, and any other level 4, the JMS default. A null level throws NullPointerException from the
     * switch.
     */
    public static int convertToJMSPriority(final PriorityLevel level) {
        switch(level) {
            case CRITICAL: return 9;
            case OPERATION: return 5;
            case INFO: return 4;
            case DEBUG: return 0;

            default: return 4;
        }
    }

    @Override
    public void sendStatus(Status s) {
        // Status gets a default origin like commands but no correlation default here. sendMessage
        // still copies the thread's current correlation ID, if there is one.
        if (s.getOrigin() == null) s.setOrigin(MessagingFactory.getInstance().getSubsystemName());
        Session sess= TopicSessionFactory.getSessionFactory().getTopicSession();
        MessageProducer send = TopicSessionFactory.getSessionFactory().getStatusPublisher(sess);

        try {
            ObjectMessage m= sess.createObjectMessage();
            m.setObject(s);
            m.setJMSType(s.getMessageType());
            m.setJMSTimestamp(System.currentTimeMillis());
            m.setJMSPriority(convertToJMSPriority(s.getPriorityLevel()));
            // Status and log events carry the wildcard destination value rather than a per-command
            // target.
            m.setStringProperty("destination", "*");
            log.debug("sending status "+s);
            sendMessage(m, sess, send);
            sess.close();
        } catch (JMSException e) {
            log.error(e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public void sendLogEvent(LogEvent evt) {
        // Log events keep whatever origin they carry; unlike commands and status, no default is
        // set.
        Session sess= TopicSessionFactory.getSessionFactory().getTopicSession();
        MessageProducer send = TopicSessionFactory.getSessionFactory().getLogPublisher(sess);

        try {
            ObjectMessage m= sess.createObjectMessage();
            m.setObject(evt);
            m.setJMSType(evt.getMessageType());
            m.setStringProperty("destination", "*");
            m.setJMSPriority(convertToJMSPriority(evt.getPriorityLevel()));
            log.debug("sending log "+evt);
            sendMessage(m, sess, send);
            sess.close();
        } catch (JMSException e) {
            log.error(e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Stamps the shared headers and sends using the producer's own delivery mode and time-to-live
     * but the message's priority, then closes the producer. The session is closed in finally even
     * when sending fails, and a failed close is rethrown unchecked.
     */
    protected void sendMessage(ObjectMessage m, Session sess, MessageProducer sender) {
        try {
            try {
                // set correlation id if can match command being responded to
                if (m.getJMSCorrelationID() == null) m.setJMSCorrelationID(localCorrelID.get());
                m.setJMSMessageID("0");
                // Every outgoing message names the command topic as reply-to. A MessageHandler
                // receiving a command sent here stores that destination, and isReplyRequested then
                // returns true there if it is non-null.
                m.setJMSReplyTo(TopicSessionFactory.getSessionFactory().getCommandTopic());
                // Stamped just before sending, replacing any timestamp the caller set, such as in
                // sendStatus.
                m.setJMSTimestamp(System.currentTimeMillis());
                sender.send(m, sender.getDeliveryMode(), m.getJMSPriority(), sender.getTimeToLive());
                sender.close();
            } catch (JMSException e) {
                log.error("Error sending message", e);
                throw new RuntimeException(e);
            }
        }
        finally{
            try {
                sess.close();
            } catch (JMSException e) {
                log.error("Error closing JMS session", e);
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * True only while the current thread holds a non-null reply destination from the command it is
     * handling.
     */
    public boolean isReplyRequested() {
        if (localReplyTo.get() != null) return true;
        return false;
    }

    /**
     * Clears this thread's reply destination, so isReplyRequested turns false and a later reply on
     * this thread has no stored destination.
     */
    public void noAutoReply() {
        localReplyTo.set(null);
    }

    @Override
    public void reply(CommandAckOrReply reply) {
        // All context comes from the thread-local fields, so reply must run on the thread handling
        // the command. The destination type picks the path: a Queue uses a queue session and
        // sender, and any other value uses a topic session and publisher. Both paths build the
        // same message.
        Destination dest = localReplyTo.get();
        String destSystem= localOrigin.get();
        // The reply inherits the command's correlation ID unless one is already set, and is given
        // this thread's current command.
        if (reply.getCorrelId() == null) reply.setCorrelId(localCorrelID.get());
        reply.setOriginalCommand(localCommand.get());
        if (reply.getOrigin() == null) reply.setOrigin(MessagingFactory.getInstance().getSubsystemName());
        log.debug("sending reply "+reply+" to "+dest+"["+destSystem+"]");
        if (dest instanceof Queue) {
            Session sess= QueueSessionFactory.getSessionFactory().getQueueSession();
            MessageProducer sender= QueueSessionFactory.getSessionFactory().getCommandReplySender(sess, dest);
            try {

                ObjectMessage m= sess.createObjectMessage();
                m.setObject(reply);
                if (reply instanceof CommandReply) m.setJMSType("lsst.commandreply");
                else m.setJMSType("lsst.commandack");
                // The destination property is the handled command's origin, which addresses the
                // reply back to the subsystem that sent it.
                m.setStringProperty("destination", destSystem);
                m.setJMSCorrelationID(reply.getCorrelId());
                sender.send(m);
            } catch (JMSException e) {
                // Send failures are only logged here, unlike in the send methods, which rethrow.
                log.error(e);
            } finally {
                // Producer and session are closed in finally on every path.
                closeReplyResources(sender, sess);
            }
        }
        else {
            Session sess= TopicSessionFactory.getSessionFactory().getTopicSession();
            MessageProducer sender= TopicSessionFactory.getSessionFactory().getCommandReplyPublisher(sess, dest);
            try {
                ObjectMessage m= sess.createObjectMessage();
                m.setObject(reply);
                if (reply instanceof CommandReply) m.setJMSType("lsst.commandreply");
                else m.setJMSType("lsst.commandack");

                m.setStringProperty("destination", destSystem);
                m.setJMSCorrelationID(reply.getCorrelId());
                sender.send(m);
            } catch (JMSException e) {
                log.error(e);
            } finally {
                closeReplyResources(sender, sess);
            }
        }

    }

    /** Closes the session a subscriber was opened on. */
    private void closeSessionOf(MessageConsumer sub) throws JMSException {
        // The entry is removed before closing, so a second call for the same subscriber finds
        // nothing and closes nothing.
        Session session= consumerSessionMap.remove(sub);
        if (session != null) session.close();
    }

    /**
     * Each close is tried separately and its failure is only logged, so a failed producer close
     * still lets the session close.
     */
    private void closeReplyResources(MessageProducer sender, Session sess) {
        try {
            sender.close();
        } catch (JMSException e) {
            log.error(e);
        }
        try {
            sess.close();
        } catch (JMSException e) {
            log.error(e);
        }
    }

    @Override
    public void addMembershipListener(BusMembershipListener l) {
        // Membership listeners are not supported; both add and remove throw.
        throw new UnsupportedOperationException("Unsupported pending re-implementation: LSSTCCS-149");
    }


    @Override
    public void removeMembershipListener(BusMembershipListener l) {
        throw new UnsupportedOperationException("Unsupported pending re-implementation: LSSTCCS-149");
    }

}
