package org.galvirio.ccs.framework;

import java.io.Serializable;

import org.galvirio.ccs.Subsystem;
import org.galvirio.ccs.commons.annotations.LookupField;

/**
 * A component of a subsystem's tree that is not a module: it is named by its node and reaches
 * the tree through its {@link Configurable.Environment}.
 */
public class ConfigurableComponent implements Configurable, Serializable {

    private static final long serialVersionUID = 1L;

    @LookupField(strategy = LookupField.Strategy.TOP)
    private transient Subsystem subsystem;

    @Override
    public String getName() {
        Environment e = getEnvironment();
        return e == null ? null : e.getName();
    }

    @Override
    public Environment getEnvironment() {
        return Environment.of(subsystem, this);
    }

    public Subsystem getSubsystem() {
        return subsystem;
    }
}
