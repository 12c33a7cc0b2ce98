/*
 * Shows one trim heater's state, power and regulation temperature from each ThermalState, and
 * turns the user's choices into commands to the agent. The constructor builds the line disabled.
 * updatePanel fills it in and enables it, and disablePanel greys it again. A clicked state button
 * or a number entered in a field reaches handleRadioButton or handleTextFieldX through
 * UiUtilities. Those send setTrimHeaterState, setTrimHeaterPower or setTrimHeaterTemp for this
 * heater's index.
 */
package org.galvirio.ccs.subsystem.refrig.ui;

import java.awt.Color;
import java.awt.FlowLayout;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import org.galvirio.ccs.subsystem.common.ui.TextFieldX;
import org.galvirio.ccs.subsystem.common.ui.UiConstants;
import org.galvirio.ccs.subsystem.common.ui.UiUtilities;
import org.galvirio.ccs.subsystem.common.ui.jas.CommandSender;
import org.galvirio.ccs.subsystem.refrig.constants.TrimHeaterOpState;
import org.galvirio.ccs.subsystem.refrig.constants.TrimHeaters;
import org.galvirio.ccs.subsystem.refrig.data.ThermalState;

/**
 * One line of the thermal page for a trim heater: its operation state, which the user sets,
 * its power (W) and its regulation temperature (C).
 */
public class TrimHeaterPanel extends JPanel implements UiUtilities.ActionHandler {

    private static final long serialVersionUID = 1L;

    private final int htr;
    private final CommandSender sender;
    private final JLabel state;
    /**
     * One button per operation state, indexed by the state's ordinal, so the array length always
     * matches the enum.
     */
    private final JRadioButton[] stateRB = new JRadioButton[TrimHeaterOpState.values().length];
    private final TextFieldX power;
    private final TextFieldX temp;

    /** The width of the widest heater label. */
    public static int getLabelWidth() {
        // The labels are built from the heater names plus the same suffix the constructor uses, so
        // passing this width to every panel lines the heaters up.
        return UiUtilities.maxLabelWidth(TrimHeaters.NAME_MAP.keySet().toArray(new String[0]), " heater:");
    }

    /** The width of the widest operation state. */
    public static int getStateWidth() {
        return UiUtilities.maxEnumLabelWidth(TrimHeaterOpState.class);
    }

    public TrimHeaterPanel(int htr, CommandSender sender, int labelWidth, int stateWidth) {
        super(new FlowLayout(FlowLayout.LEFT, 6, 0));
        this.htr = htr;
        this.sender = sender;
        UiUtilities uiUtils = new UiUtilities(this);
        add(UiUtilities.newLabel(TrimHeaters.getHeaterName(htr) + " heater:", labelWidth));
        state = UiUtilities.newLabel("OFF", stateWidth);
        add(state);
        ButtonGroup bg = new ButtonGroup();
        for (TrimHeaterOpState s : TrimHeaterOpState.values()) {
            // The button's name is the state's constant name, which handleRadioButton turns back
            // into the state with valueOf.
            stateRB[s.ordinal()] = uiUtils.newRadioButton(s.name(), s.name());
            bg.add(stateRB[s.ordinal()]);
            add(stateRB[s.ordinal()]);
        }
        // The names P and T pick the command in handleTextFieldX; any name other than P is sent as
        // a temperature.
        power = uiUtils.newTextFieldX("000.00", "P", TextFieldX.TYPE_DOUBLE);
        temp = uiUtils.newTextFieldX("-000.00", "T", TextFieldX.TYPE_DOUBLE);
        add(UiUtilities.newLabel("Power:", 0));
        add(power);
        add(UiUtilities.newLabel("W   Temp:", 0));
        add(temp);
        add(UiUtilities.newLabel("C", 0));
        // The line stays disabled until the first state arrives; disablePanel is final because the
        // constructor calls it.
        disablePanel();
    }

    public void updatePanel(ThermalState ts) {
        TrimHeaterOpState s = ts.getTrimHeaterState(htr);
        state.setText(s.name());
        state.setForeground(s == TrimHeaterOpState.OFF ? Color.BLACK : UiConstants.GREEN);
        state.setEnabled(true);
        // The selection follows the reported state, so a button clicked but not applied by the
        // agent is set back at the next update.
        stateRB[s.ordinal()].setSelected(true);
        for (JRadioButton rb : stateRB) {
            rb.setEnabled(true);
        }
        power.update(ts.getTrimHeaterPower(htr), true);
        temp.update(ts.getTrimHeaterTemp(htr), true);
    }

    public final void disablePanel() {
        state.setEnabled(false);
        for (JRadioButton rb : stateRB) {
            rb.setEnabled(false);
        }
        power.setDisabled();
        temp.setDisabled();
    }

    @Override
    public void handleRadioButton(String name) {
        sender.sendCommand(null, "setTrimHeaterState", htr, TrimHeaterOpState.valueOf(name));
    }

    @Override
    public void handleTextFieldX(String name, Object value) {
        sender.sendCommand(null, name.equals("P") ? "setTrimHeaterPower" : "setTrimHeaterTemp", htr, value);
    }
}
