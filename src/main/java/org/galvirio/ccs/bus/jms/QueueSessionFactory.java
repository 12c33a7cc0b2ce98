/*
 * Opens one queue connection on first use, with the broker settings of TopicSessionFactory. It
 * hands out sessions on that connection and producers for sending replies to a given queue.
 */
package org.galvirio.ccs.bus.jms;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.MessageProducer;
import javax.jms.QueueConnection;
import javax.jms.Session;

/** Sessions to answer, on a queue, the commands that asked for their replies there. */
public class QueueSessionFactory {

    private static QueueSessionFactory instance;

    private final QueueConnection connection;

    /**
     * Synchronized so that threads asking at once create only one instance and one connection.
     */
    public static synchronized QueueSessionFactory getSessionFactory() {
        if (instance == null) {
            instance = new QueueSessionFactory();
        }
        return instance;
    }

    private QueueSessionFactory() {
        try {
            // If connecting or starting fails, getSessionFactory throws IllegalStateException and
            // instance stays null, so a later call tries again.
            connection = TopicSessionFactory.connectionFactory().createQueueConnection();
            connection.start();
        } catch (JMSException x) {
            throw new IllegalStateException("Cannot connect to the JMS broker", x);
        }
    }

    /** A new session; the caller closes it. */
    public Session getQueueSession() {
        try {
            return connection.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
        } catch (JMSException x) {
            throw new IllegalStateException(x);
        }
    }

    public MessageProducer getCommandReplySender(Session session, Destination queue) {
        return TopicSessionFactory.producer(session, queue);
    }
}
