/*
 * Pairs a name with a value and the time in milliseconds when it was taken. All three are fixed at
 * construction, and the class is serializable so it can travel on the bus.
 */
package org.galvirio.ccs.bus;

import java.io.Serializable;

/** A named value and when it was taken, as modules publish it. */
public class ValueNotification implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;
    private final Object data;
    private final long timeStamp;

    public ValueNotification(String name, Object data, long timeStamp) {
        this.name = name;
        this.data = data;
        this.timeStamp = timeStamp;
    }

    public ValueNotification(String name, Object data) {
        // With no time given, stamps the value with the current wall-clock time.
        this(name, data, System.currentTimeMillis());
    }

    public String getName() {
        return name;
    }

    public Object getData() {
        return data;
    }

    public long getTimeStamp() {
        return timeStamp;
    }

    @Override
    public String toString() {
        // The time stamp is left out of the text form.
        return name + "=" + data;
    }
}
