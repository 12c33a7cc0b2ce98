package org.galvirio.ccs.utilities.structs;

import java.io.Serializable;

/** A value checked by the configuration, with the text (its view) the configuration keeps of it. */
public class ViewValue implements Serializable {

    private static final long serialVersionUID = 1L;
    private final Object value;
    private final String view;

    public ViewValue(Object value, String view) {
        this.value = value;
        this.view = view;
    }

    public Object getValue() {
        return value;
    }

    public String getView() {
        return view;
    }

    @Override
    public String toString() {
        return view;
    }
}
