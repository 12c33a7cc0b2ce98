package org.galvirio.ccs.config;

import java.io.Serializable;

import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;

/**
 * How a subsystem description describes one parameter: what it is, the constraint its values
 * must meet (a {@code min..max} range, a {@code ##val##expression} or a {@link Constraints.Controler}
 * class name; none when empty), its category, and whether it may change while the subsystem runs.
 */
@Entity
public class ParameterDescription implements Serializable {

    private static final long serialVersionUID = 1L;
    @Id
    @GeneratedValue
    private long id;
    /** The path, as {@link ParameterPath#toString()} writes it. */
    private String simpleName;
    @Embedded
    private ParameterBase parameterBase;
    private String constraints;
    private String category;
    private boolean notModifiableAtRuntime;

    protected ParameterDescription() {
    }

    public ParameterDescription(ParameterBase base, String constraints, String category, boolean notModifiableAtRuntime) {
        this.parameterBase = base;
        this.simpleName = base.getPath().toString();
        this.constraints = constraints == null ? "" : constraints;
        this.category = category == null ? "" : category;
        this.notModifiableAtRuntime = notModifiableAtRuntime;
    }

    public long getId() {
        return id;
    }

    public String getSimpleName() {
        return simpleName;
    }

    public ParameterBase getParameterBase() {
        return parameterBase;
    }

    public String getConstraints() {
        return constraints;
    }

    public String getCategory() {
        return category;
    }

    public boolean isNotModifiableAtRuntime() {
        return notModifiableAtRuntime;
    }

    /**
     * The value read from its text, as the parameter's type.
     *
     * @throws IllegalArgumentException when the text can't be read or breaks the constraint
     */
    public Object checkValue(String value) {
        return Constraints.check(parameterBase.getTypeName(), value, constraints);
    }

    /** Same parameter, same default, same constraint. */
    boolean sameAs(ParameterDescription o) {
        return simpleName.equals(o.simpleName) && constraints.equals(o.constraints) && category.equals(o.category)
                && notModifiableAtRuntime == o.notModifiableAtRuntime
                && parameterBase.getTypeName().equals(o.parameterBase.getTypeName())
                && String.valueOf(parameterBase.getDefaultValue()).equals(String.valueOf(o.parameterBase.getDefaultValue()));
    }

    @Override
    public String toString() {
        return simpleName + "=" + parameterBase.getDefaultValue() + (constraints.isEmpty() ? "" : " (" + constraints + ")");
    }
}
