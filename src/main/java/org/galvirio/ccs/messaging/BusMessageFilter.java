package org.galvirio.ccs.messaging;

import java.io.Serializable;
import java.util.function.Predicate;

import org.galvirio.ccs.bus.messages.BusMessage;

/**
 * Abstract filter of bus messages.
 * <p>
 * There are fundamental filters as origin agent, message class or
 * embedded message object class.
 */
@Deprecated
abstract public class BusMessageFilter implements Predicate<BusMessage<? extends Serializable, ?>> {

    /**
     * Holds the result of or, and, negate and fromPredicate, keeping the combined description for
     * toString.
     */
    private static class PredicateBasedMessageFilter extends BusMessageFilter {
        Predicate<BusMessage<? extends Serializable, ?>> pred;
        String st;

        PredicateBasedMessageFilter(Predicate<BusMessage<? extends Serializable, ?>> predicate, String description) {
            this.pred = predicate;
            this.st = description;
        }

        @Override
        protected String internalToString() {
            return st;
        }

        @Override
        protected boolean internalAccept(BusMessage busMessage) {
            return pred.test(busMessage);
        }

    }

    private static class ClassBusMessageFilter extends BusMessageFilter {

        private final Class clazz;

        ClassBusMessageFilter(Class clazz) {
            this.clazz = clazz;
        }

        /**
         * Try to build a class filter from the class name string.
         *
         * @param clazz String representing the class to filter
         */
        ClassBusMessageFilter(String clazz) {
            try {
                // A class that cannot be loaded fails construction with an unchecked exception,
                // not a checked one.
                this.clazz = Class.forName(clazz);
            } catch (ClassNotFoundException e) {
                throw new RuntimeException("Could not properly initialize BusMessage class filter", e);
            }
        }

        @Override
        public boolean internalAccept(BusMessage busMessage) {
            // Subclasses of clazz match as well; a null message gives false.
            return clazz.isInstance(busMessage);
        }

        @Override
        protected String internalToString() {
            return " class instanceof " + clazz.getCanonicalName() + " ";
        }

    }

    private static class EmbeddedObjectClassBusMessageFilter extends BusMessageFilter {

        private final Class clazz;

        EmbeddedObjectClassBusMessageFilter(Class clazz) {
            this.clazz = clazz;
        }

        EmbeddedObjectClassBusMessageFilter(String clazz) {
            try {
                this.clazz = Class.forName(clazz);
            } catch (ClassNotFoundException e) {
                throw new RuntimeException("Could not properly initialize BusMessage class filter", e);
            }
        }

        @Override
        public boolean internalAccept(BusMessage busMessage) {
            // Only an exact class-name match is accepted; subclasses of clazz do not match, unlike
            // the instanceof test in ClassBusMessageFilter.
            return busMessage.getClassName().equals(clazz.getName());
        }

        @Override
        protected String internalToString() {
            return " embedded class instanceof " + clazz.getCanonicalName() + " ";
        }

    }

    private static class OriginBusMessageFilter extends BusMessageFilter {

        private final String origin;

        OriginBusMessageFilter(String origin) {
            this.origin = origin;
        }

        @Override
        public boolean internalAccept(BusMessage busMessage) {
            // A null or empty origin accepts every message.
            if (origin == null || "".equals(origin)) {
                return true;
            }
            return busMessage.getOriginAgentInfo().getName().equals(origin);
        }

        @Override
        protected String internalToString() {
            return " origin = " + origin + " ";
        }

    }

    /**
     * Creates a filter for message originated by the specified CCS agent.
     *
     * @param origin CCS agent name
     * @return new BusMessageFilter instance
     */
    public static BusMessageFilter messageOrigin(String origin) {
        return new OriginBusMessageFilter(origin);
    }

    /**
     * Creates a filter for bus messages by the embedded object class.
     *
     * @param clazz class to filter
     * @return new BusMessageFilter instance
     */
    public static BusMessageFilter embeddedObjectClass(Class clazz) {
        return new EmbeddedObjectClassBusMessageFilter(clazz);
    }

    /**
     * Creates a filter for bus messages by the class itself.
     *
     * @param clazz class to filter
     * @return new BusMessageFilter instance
     */
    public static BusMessageFilter messageClass(Class clazz) {
        return new ClassBusMessageFilter(clazz);
    }

    /**
     * Accept-test on this filter.
     *
     * @param busMessage BusMessage to be tested
     * @return true if it should be accepted
     */
    public boolean accept(BusMessage busMessage) {
        return internalAccept(busMessage);
    }

    @Override
    public boolean test(BusMessage busMessage) {
        // Predicate.test goes through accept, so subclasses only need to implement internalAccept.
        return accept(busMessage);
    }

    /**
     * Internal acceptance implementation.
     *
     * @param busMessage BusMessage to be tested
     * @return true if it should be accepted
     */
    abstract protected boolean internalAccept(BusMessage busMessage);

    /**
     * Creates the filter description string.
     *
     * @return description associated with the specific filter
     */
    abstract protected String internalToString();

    /**
     * Combines this filter with a given one using logical OR.
     *
     * @param filter second operand
     * @return combined filter
     */
    public BusMessageFilter or(BusMessageFilter filter) {
        // Assigning to a Predicate-typed variable makes this.or(f) resolve to Predicate.or rather
        // than this overload; passing filter directly would call this method again and recurse
        // forever.
        Predicate<BusMessage<? extends Serializable, ?>> f = filter;
        return new PredicateBasedMessageFilter(this.or(f), 
                "(" + internalToString() + " || " + filter.internalToString() + ")");
    }

    /**
     * Combines this filter with a given one using logical AND.
     *
     * @param filter second operand
     * @return combined filter
     */
    public BusMessageFilter and(BusMessageFilter filter) {
        // Same as in or(): the Predicate-typed variable makes this.and(f) bind to Predicate.and
        // instead of recursing into this method.
        Predicate<BusMessage<? extends Serializable, ?>> f = filter;
        return new PredicateBasedMessageFilter(this.and(f), "(" + internalToString() + " && " + filter.internalToString() + ")");
    }

    /**
     * Gives the filter that has negated result.
     *
     * @return BusMessageFilter with logically negated result
     */
    @Override
    public BusMessageFilter negate() {
        // Wrapping in a lambda makes negate() below call Predicate.negate; calling it on this
        // would recurse into this override. The result's description is only "predicate", so the
        // original filter's text is lost.
        Predicate<BusMessage<? extends Serializable, ?>> rawPred = (m) -> accept(m);
        return fromPredicate(rawPred.negate());
    }

    /**
     * Creates a filter from a message predicate.
     *
     * @param predicate base predicate
     * @return filter with the respective description
     */
    public static BusMessageFilter fromPredicate(Predicate<BusMessage<? extends Serializable, ?>> predicate) {
        return new PredicateBasedMessageFilter(predicate, "predicate");
    }

    @Override
    public String toString() {
        // Combined descriptions already carry their own parentheses, so or() printed gives a
        // doubled pair, such as "(( a || b ))".
        return "(" + internalToString() + ")";
    }
}
