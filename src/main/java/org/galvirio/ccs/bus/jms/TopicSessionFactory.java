package org.galvirio.ccs.bus.jms;

import java.util.Arrays;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.jms.Topic;
import javax.jms.TopicConnection;

import org.apache.activemq.ActiveMQConnectionFactory;

/**
 * The JMS topics of the old bus (commands and their replies, statuses, logs) and the sessions
 * to reach them, over one connection to the broker named by the system property
 * {@code org.galvirio.ccs.jms.url}: by default a broker inside this program ({@code vm://}),
 * started with the first connection.
 */
public class TopicSessionFactory {

    public static final String URL_PROPERTY = "org.galvirio.ccs.jms.url";
    static final String DEFAULT_URL = "vm://ccs?broker.persistent=false&broker.useJmx=false";

    private static TopicSessionFactory instance;

    private final TopicConnection connection;
    private final Topic commandTopic;
    private final Topic statusTopic;
    private final Topic logTopic;

    public static synchronized TopicSessionFactory getSessionFactory() {
        if (instance == null) {
            instance = new TopicSessionFactory();
        }
        return instance;
    }

    private TopicSessionFactory() {
        try {
            connection = connectionFactory().createTopicConnection();
            connection.start();
            Session s = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
            commandTopic = s.createTopic("org.galvirio.ccs.command");
            statusTopic = s.createTopic("org.galvirio.ccs.status");
            logTopic = s.createTopic("org.galvirio.ccs.log");
            s.close();
        } catch (JMSException x) {
            throw new IllegalStateException("Cannot connect to the JMS broker", x);
        }
    }

    /** The broker's connection factory; the messages may carry objects of this program and of the JDK. */
    static ActiveMQConnectionFactory connectionFactory() {
        ActiveMQConnectionFactory f = new ActiveMQConnectionFactory(System.getProperty(URL_PROPERTY, DEFAULT_URL));
        f.setTrustedPackages(Arrays.asList("org.galvirio", "java.lang", "java.util", "java.time"));
        return f;
    }

    /** A new session; the caller closes it. */
    public Session getTopicSession() {
        try {
            return connection.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
        } catch (JMSException x) {
            throw new IllegalStateException(x);
        }
    }

    public Topic getCommandTopic() {
        return commandTopic;
    }

    public MessageConsumer getCommandSubscriber(Session session) {
        return getCommandSubscriber(session, null);
    }

    /** A subscriber to the commands and replies that match the selector (all when null). */
    public MessageConsumer getCommandSubscriber(Session session, String selector) {
        return consumer(session, commandTopic, selector);
    }

    public MessageConsumer getStatusSubscriber(Session session, String selector) {
        return consumer(session, statusTopic, selector);
    }

    public MessageConsumer getLogSubscriber(Session session, String selector) {
        return consumer(session, logTopic, selector);
    }

    public MessageProducer getCommandPublisher(Session session) {
        return producer(session, commandTopic);
    }

    public MessageProducer getStatusPublisher(Session session) {
        return producer(session, statusTopic);
    }

    public MessageProducer getLogPublisher(Session session) {
        return producer(session, logTopic);
    }

    /** A publisher of replies to where the command said to reply. */
    public MessageProducer getCommandReplyPublisher(Session session, Destination replyTo) {
        return producer(session, replyTo == null ? commandTopic : replyTo);
    }

    private static MessageConsumer consumer(Session session, Destination d, String selector) {
        try {
            return session.createConsumer(d, selector);
        } catch (JMSException x) {
            throw new IllegalStateException(x);
        }
    }

    static MessageProducer producer(Session session, Destination d) {
        try {
            return session.createProducer(d);
        } catch (JMSException x) {
            throw new IllegalStateException(x);
        }
    }
}
