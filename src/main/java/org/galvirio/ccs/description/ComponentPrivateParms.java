package org.galvirio.ccs.description;

/**
 * Private fields with getters only, so that a description can set them only by writing the
 * fields.
 */
public class ComponentPrivateParms extends BaseComponent {

    private int i;
    private String s;
    private double d;

    public int getI() {
        return i;
    }

    public String getS() {
        return s;
    }

    public double getD() {
        return d;
    }
}
