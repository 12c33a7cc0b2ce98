package org.galvirio.ccs.subsystem.refrig.ui;

import javax.swing.JTextField;

/**
 * The helper of a panel's text field for a number shown with a given number of decimals: the
 * number shown is the last one given, and is shown again when the text typed is left without
 * Enter or is no number.
 */
public class TextFieldX {

    private final JTextField field;
    private final int decimals;
    private String shown = "";
    private boolean edited;

    public TextFieldX(JTextField field, int decimals) {
        this.field = field;
        this.decimals = decimals;
    }

    /** Enter: the number typed (a Double), or null, the last number being shown again, when it is none. */
    public Object action() {
        edited = false;
        try {
            return Double.valueOf(field.getText().trim());
        } catch (NumberFormatException x) {
            field.setText(shown);
            return null;
        }
    }

    public void keyTyped(char c) {
        edited = true;
    }

    public void focusLost() {
        if (edited) {
            edited = false;
            field.setText(shown);
        }
    }

    /** Shows the number, unless it is being edited, and enables the field or not. */
    public void update(double value, boolean enabled) {
        shown = String.format("%." + decimals + "f", value);
        if (!edited) {
            field.setText(shown);
        }
        field.setEnabled(enabled);
    }

    public void disable() {
        edited = false;
        field.setEnabled(false);
    }
}
