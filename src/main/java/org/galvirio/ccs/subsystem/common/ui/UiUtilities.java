package org.galvirio.ccs.subsystem.common.ui;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GridBagLayout;

import javax.swing.BorderFactory;
import javax.swing.ButtonModel;
import javax.swing.DefaultButtonModel;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.border.TitledBorder;

/**
 * Makes the widgets of the control panels: labels of fixed width, bordered panels, and buttons,
 * radio buttons and text fields whose actions go to the panel's {@link ActionHandler} under the
 * name given to each widget. A widget made with {@code confirm} set asks the user before it acts.
 */
public class UiUtilities {

    /** Told of the actions on the widgets, by the name each widget was given. */
    public interface ActionHandler {

        default void handleButton(String name) {
        }

        default void handleRadioButton(String name) {
        }

        /** The value entered: a String, an Integer or a Double, as the field's type says. */
        default void handleTextFieldX(String name, Object value) {
        }
    }

    private static final JLabel SAMPLE = new JLabel();
    private final ActionHandler handler;

    public UiUtilities(ActionHandler handler) {
        this.handler = handler;
    }

    /** A label in the constants' font; a width above 0 fixes its width, in pixels. */
    public static JLabel newLabel(String text, int width) {
        JLabel label = new JLabel(text);
        label.setFont(UiConstants.FONT);
        if (width > 0) {
            Dimension d = label.getPreferredSize();
            d.width = width;
            label.setPreferredSize(d);
            label.setMinimumSize(d);
        }
        return label;
    }

    /** The size of a label showing this text in the constants' font. */
    public static Dimension getLabelSize(String text) {
        FontMetrics fm = SAMPLE.getFontMetrics(UiConstants.FONT);
        return new Dimension(fm.stringWidth(text), fm.getHeight());
    }

    /** The width of the widest of the texts, each followed by the suffix. */
    public static int maxLabelWidth(String[] texts, String suffix) {
        int w = 0;
        for (String t : texts) {
            w = Math.max(w, getLabelSize(t + suffix).width);
        }
        return w;
    }

    /** The width of the widest name of the enum's constants. */
    public static int maxEnumLabelWidth(Class<? extends Enum<?>> cls) {
        Enum<?>[] values = cls.getEnumConstants();
        String[] names = new String[values.length];
        for (int i = 0; i < values.length; i++) {
            names[i] = values[i].toString();
        }
        return maxLabelWidth(names, "");
    }

    /** A panel with a titled border, laid out by a GridBagLayout. */
    public static JPanel newBorderedPanel(String title) {
        JPanel panel = new JPanel(new GridBagLayout());
        TitledBorder border = BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), title);
        border.setTitleFont(UiConstants.FONT);
        panel.setBorder(border);
        return panel;
    }

    /**
     * A text field as wide as the sample; Enter gives its value to handleTextFieldX.
     *
     * @param type {@link TextFieldX#TYPE_TEXT}, {@link TextFieldX#TYPE_INT} or {@link TextFieldX#TYPE_DOUBLE}
     */
    public TextFieldX newTextFieldX(String sample, String name, int type) {
        return newTextFieldX(sample, name, type, false);
    }

    /** As above; with confirm set, the user is asked before the value is given. */
    public TextFieldX newTextFieldX(String sample, String name, int type, boolean confirm) {
        return new TextFieldX(sample, type, value -> {
            if (!confirm || confirmed(name + " = " + value)) {
                handler.handleTextFieldX(name, value);
            }
        });
    }

    public JButton newButton(String text, String name) {
        return newButton(text, name, false);
    }

    /** A button whose press goes to handleButton; with confirm set, the user is asked first. */
    public JButton newButton(String text, String name, boolean confirm) {
        JButton b = new JButton(text);
        b.setFont(UiConstants.FONT);
        b.setFocusable(false);
        b.addActionListener(e -> {
            if (!confirm || confirmed(text + "?")) {
                handler.handleButton(name);
            }
        });
        return b;
    }

    public JRadioButton newRadioButton(String text, String name) {
        return newRadioButton(text, name, false);
    }

    /**
     * A radio button whose choice goes to handleRadioButton; with confirm set, the user is asked
     * first, and if the user cancels, the selection its button group had before the click comes
     * back.
     */
    public JRadioButton newRadioButton(String text, String name, boolean confirm) {
        JRadioButton b = new JRadioButton(text);
        b.setFont(UiConstants.FONT);
        b.setFocusable(false);
        DefaultButtonModel model = (DefaultButtonModel) b.getModel();
        ButtonModel[] previous = new ButtonModel[1];
        boolean[] wasPressed = new boolean[1];
        // The press comes before the toggle, so the group still holds the previous selection.
        model.addChangeListener(e -> {
            if (model.isPressed() && !wasPressed[0] && model.getGroup() != null) {
                previous[0] = model.getGroup().getSelection();
            }
            wasPressed[0] = model.isPressed();
        });
        b.addActionListener(e -> {
            if (!confirm || confirmed(text + "?")) {
                handler.handleRadioButton(name);
            } else if (model.getGroup() != null) {
                model.getGroup().clearSelection();
                if (previous[0] != null) {
                    previous[0].setSelected(true);
                }
            }
        });
        return b;
    }

    private boolean confirmed(String question) {
        java.awt.Component parent = handler instanceof java.awt.Component ? (java.awt.Component) handler : null;
        return JOptionPane.showConfirmDialog(parent, question, "Confirm", JOptionPane.OK_CANCEL_OPTION) == JOptionPane.OK_OPTION;
    }

    static Font font() {
        return UiConstants.FONT;
    }
}
