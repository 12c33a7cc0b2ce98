package org.galvirio.ccs.config;

import java.io.Serializable;

/**
 * Where a parameter is: its component's name, a code name inside the component (empty for the
 * component's own parameters) and its name; written {@code component/codeName/parameter}, so
 * {@code son//max} for the parameter max of the component son.
 */
public class ParameterPath implements Serializable {

    private static final long serialVersionUID = 1L;
    private final String componentName;
    private final String codeName;
    private final String parameterName;

    public ParameterPath(String componentName, String codeName, String parameterName) {
        this.componentName = componentName;
        this.codeName = codeName == null ? "" : codeName;
        this.parameterName = parameterName;
    }

    /** The path written as {@link #toString()} gives it. */
    public static ParameterPath valueOf(String path) {
        String[] parts = path.split("/", -1);
        if (parts.length != 3) {
            throw new IllegalArgumentException("Not a parameter path (component/codeName/parameter): " + path);
        }
        return new ParameterPath(parts[0], parts[1], parts[2]);
    }

    public String getComponentName() {
        return componentName;
    }

    public String getCodeName() {
        return codeName;
    }

    public String getParameterName() {
        return parameterName;
    }

    @Override
    public String toString() {
        return componentName + "/" + codeName + "/" + parameterName;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ParameterPath && o.toString().equals(toString());
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }
}
