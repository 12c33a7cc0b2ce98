package org.galvirio.ccs.config;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.ElementCollection;
import javax.persistence.Embeddable;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;

/**
 * The value a profile gives a parameter, and the changes made to it in engineering mode, each
 * from its time on.
 */
@Entity
public class ParameterConfiguration implements Serializable {

    private static final long serialVersionUID = 1L;
    @Id
    @GeneratedValue
    private long id;
    private String path;
    private String value;
    @ElementCollection(fetch = FetchType.EAGER)
    private List<ValueEvent> changes = new ArrayList<>();

    /** A value given from a time on. */
    @Embeddable
    public static class ValueEvent implements Serializable {

        private static final long serialVersionUID = 1L;
        private long time;
        private String value;

        protected ValueEvent() {
        }

        ValueEvent(long time, String value) {
            this.time = time;
            this.value = value;
        }
    }

    protected ParameterConfiguration() {
    }

    ParameterConfiguration(String path, String value) {
        this.path = path;
        this.value = value;
    }

    public String getPath() {
        return path;
    }

    /** The value the profile gives, before any change; null if only changes give one. */
    public String getValue() {
        return value;
    }

    void setValue(String value) {
        this.value = value;
    }

    void addChange(long time, String value) {
        changes.add(new ValueEvent(time, value));
    }

    /** The value in force at that time: the latest change made until then, else the profile's value. */
    public String getValueAt(long time) {
        ValueEvent last = null;
        for (ValueEvent e : changes) {
            if (e.time <= time && (last == null || e.time >= last.time)) {
                last = e;
            }
        }
        return last == null ? value : last.value;
    }

    /** The value in force now. */
    public String getLatestValue() {
        return getValueAt(Long.MAX_VALUE);
    }

    ParameterConfiguration copy(boolean withChanges) {
        ParameterConfiguration c = new ParameterConfiguration(path, withChanges ? value : getLatestValue());
        if (withChanges) {
            for (ValueEvent e : changes) {
                c.addChange(e.time, e.value);
            }
        }
        return c;
    }
}
