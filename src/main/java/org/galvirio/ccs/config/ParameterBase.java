package org.galvirio.ccs.config;

import java.io.Serializable;

import javax.persistence.Embeddable;

/** What a parameter is: where it is, its type and the value its description gives it. */
@Embeddable
public class ParameterBase implements Serializable {

    private static final long serialVersionUID = 1L;
    private String componentName;
    private String codeName;
    private String parameterName;
    private String typeName;
    private String defaultValue;

    protected ParameterBase() {
    }

    public ParameterBase(ParameterPath path, String typeName, String defaultValue) {
        this.componentName = path.getComponentName();
        this.codeName = path.getCodeName();
        this.parameterName = path.getParameterName();
        this.typeName = typeName;
        this.defaultValue = defaultValue;
    }

    public ParameterPath getPath() {
        return new ParameterPath(componentName, codeName, parameterName);
    }

    public String getParameterName() {
        return parameterName;
    }

    /** The type's class name ({@code [I} for an int array). */
    public String getTypeName() {
        return typeName;
    }

    /** The value the description gives, as text. */
    public String getDefaultValue() {
        return defaultValue;
    }
}
