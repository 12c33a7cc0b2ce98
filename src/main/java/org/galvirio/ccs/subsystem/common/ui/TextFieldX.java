package org.galvirio.ccs.subsystem.common.ui;

import java.awt.Dimension;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.function.Consumer;

import javax.swing.JTextField;

/**
 * A text field for one value: text, integer or double. Enter reads the value and gives it to the
 * panel; text that does not read as the type, or a field left without Enter, shows the last value
 * again. Text being typed is kept, the values given meanwhile shown only after Enter or once the
 * field is left. Doubles are shown with as many decimals as the sample has.
 */
public class TextFieldX extends JTextField {

    private static final long serialVersionUID = 1L;
    public static final int TYPE_TEXT = 0;
    public static final int TYPE_INT = 1;
    public static final int TYPE_DOUBLE = 2;

    private final int type;
    private final int decimals;
    private String shown = "";
    private boolean edited;

    TextFieldX(String sample, int type, Consumer<Object> onEnter) {
        this.type = type;
        int dot = sample.indexOf('.');
        this.decimals = dot < 0 ? 0 : sample.length() - dot - 1;
        setFont(UiConstants.FONT);
        setHorizontalAlignment(JTextField.CENTER);
        setText(sample);
        Dimension d = getPreferredSize();
        d.width += 6;
        setPreferredSize(d);
        setMinimumSize(d);
        setText("");
        addActionListener(e -> {
            edited = false;
            Object value = read(getText().trim());
            if (value == null) {
                setText(shown);
            } else {
                onEnter.accept(value);
            }
        });
        addKeyListener(new KeyAdapter() {
            @Override
            public void keyTyped(KeyEvent e) {
                // Enter's character comes after its press has given the value.
                edited = e.getKeyChar() != '\n';
            }
        });
        addFocusListener(new FocusAdapter() {
            @Override
            public void focusLost(FocusEvent e) {
                edited = false;
                setText(shown);
            }
        });
    }

    private Object read(String text) {
        try {
            switch (type) {
                case TYPE_INT:
                    return Integer.decode(text);
                case TYPE_DOUBLE:
                    return Double.valueOf(text);
                default:
                    return text;
            }
        } catch (NumberFormatException x) {
            return null;
        }
    }

    /** Shows the value (a number or a text), unless text is being typed, and enables the field or not. */
    public void update(Object value, boolean enabled) {
        if (value instanceof Double || value instanceof Float) {
            shown = String.format("%." + decimals + "f", ((Number) value).doubleValue());
        } else {
            shown = String.valueOf(value);
        }
        if (!edited) {
            setText(shown);
        }
        setEnabled(enabled);
    }

    /** Disables the field, keeping what it shows. */
    public void setDisabled() {
        setEnabled(false);
    }
}
