package org.galvirio.ccs.messaging;

import java.util.Comparator;
import java.util.SortedSet;
import java.util.Spliterator;
import java.util.TreeSet;
import java.util.function.Consumer;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import org.galvirio.ccs.bus.messages.LogMessage;

/**
 * Implements a log listener that picks up the LogMessage(s) published on
 * the bus, re-orders them by timestamp and makes them available as a
 * stream.
 */
public class LogAggregator implements LogMessageListener, Spliterator<LogMessage> {

    /**
     * The width of the aggregation window in milliseconds: a message is only
     * released once its timestamp is older than this width, so that messages
     * arriving within the window are sorted by their timestamps.
     */
    long windowWidth = 20;

    /**
     * Messages with equal timestamp and equal formatted details compare as equal, so the later one
     * is dropped.
     */
    SortedSet<LogMessage> messages = new TreeSet<>(logComparator);

    static class LogComparator implements Comparator<LogMessage> {

        @Override
        public int compare(LogMessage m1, LogMessage m2) {
            int d = Long.compare(m1.getTimeStamp(), m2.getTimeStamp());
            if (d == 0) {
                // Ties on timestamp are broken by formatted details, giving a total order.
                d = m1.getFormattedDetails().compareTo(m2.getFormattedDetails());
            }
            return d;
        }

    }

    static LogComparator logComparator = new LogComparator();

    /**
     * Queues the message to the cache for further sorting and publication.
     *
     * @param msg
     */
    @Override
    public void onLogMessage(LogMessage msg) {
        push(msg);
    }

    synchronized void push(LogMessage msg) {
        messages.add(msg);
        // Wakes a puller waiting for messages.
        notify();
    }

    /**
     * Pull the next LogMessage from the aggregator sorting them.
     *
     * @return next message.
     */
    synchronized LogMessage pull() {
        LogMessage m;
        // Waits until the oldest message is at least windowWidth ms old. With width 20, a message
        // stamped 985 is held while now < 1005. Polls every 100 ms when empty.
        while (((m = (messages.isEmpty() ? null : messages.first())) == null)
                || (m.getTimeStamp() > System.currentTimeMillis() - windowWidth)) {
            try {
                wait(messages.isEmpty() ? 100 : windowWidth);
            } catch (InterruptedException ex) {
                // Interrupts are swallowed and the wait continues, so pull only returns with a
                // message.
                ;
            }
        }
        messages.remove(m);
        return m;
    }

    @Override
    public boolean tryAdvance(Consumer<? super LogMessage> action) {
        // Blocks in pull and never returns false, so the stream never ends.
        action.accept(pull());
        return true;
    }

    @Override
    public Spliterator<LogMessage> trySplit() {
        // Not splittable; the stream can only be consumed sequentially.
        return null;
    }

    @Override
    public long estimateSize() {
        return Long.MAX_VALUE;
    }

    @Override
    public int characteristics() {
        return Spliterator.CONCURRENT | Spliterator.NONNULL | Spliterator.DISTINCT | Spliterator.SORTED | Spliterator.ORDERED;
    }

    @Override
    public Comparator<? super LogMessage> getComparator() {
        return logComparator;
    }

    /**
     * Create a stream of LogMessage from this aggregator.
     * This stream does not terminate!
     * @return an infinite stream of reordered log messages.
     */
    public Stream<LogMessage> stream() {
        return StreamSupport.stream(this, false);
    }
}
