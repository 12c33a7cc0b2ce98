/*
 * Builds refrigeration panels and tables directly, passing null where a console or parent would
 * go, feeds each a hand-made state, and reads back label and field text by reflection on private
 * fields. fill gives a compressor state the name c1, STOPPED, and OFF, CLEAR, YES and CLEAR for
 * every valid switch, latch, condition and software condition, so a test only has to set what it
 * checks. No agents or bus are involved.
 */
package org.galvirio.ccs.subsystem.refrig.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.lang.reflect.Field;
import java.util.BitSet;

import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.galvirio.ccs.subsystem.common.states.BulkPowerState;
import org.galvirio.ccs.subsystem.common.ui.TextFieldX;
import org.galvirio.ccs.subsystem.monitor.data.MonitorChan;
import org.galvirio.ccs.subsystem.monitor.data.MonitorFullState;
import org.galvirio.ccs.subsystem.monitor.data.MonitorState;
import org.galvirio.ccs.subsystem.refrig.constants.ColdCompValves;
import org.galvirio.ccs.subsystem.refrig.constants.CompSwitches;
import org.galvirio.ccs.subsystem.refrig.constants.CompTypes;
import org.galvirio.ccs.subsystem.refrig.constants.CompressorState;
import org.galvirio.ccs.subsystem.refrig.constants.ConditionState;
import org.galvirio.ccs.subsystem.refrig.constants.LatchState;
import org.galvirio.ccs.subsystem.refrig.constants.SwCondState;
import org.galvirio.ccs.subsystem.refrig.constants.SwitchState;
import org.galvirio.ccs.subsystem.refrig.constants.VfdState;
import org.galvirio.ccs.subsystem.refrig.data.ColdCompState;
import org.galvirio.ccs.subsystem.refrig.data.CompState;
import org.galvirio.ccs.subsystem.refrig.data.CryoCompState;
import org.junit.Test;

/** The text the panels show for a state, with no console. */
public class RefrigPanelsTest {

    private static Object field(Object o, String name) throws Exception {
        // getDeclaredField searches only the runtime class itself, so a field declared in a
        // superclass throws NoSuchFieldException.
        Field f = o.getClass().getDeclaredField(name);
        // setAccessible allows the private field to be read.
        f.setAccessible(true);
        return f.get(o);
    }

    private static CompState fill(CompState cs) {
        cs.setName("c1");
        cs.setCompressorState(CompressorState.STOPPED);
        // Only ids the state itself reports as valid are set, so a cryo state and a cold state
        // each fill their own set.
        cs.getValidSwitches().forEach(id -> cs.setSwitchState(id, SwitchState.OFF));
        cs.getValidLatches().forEach(id -> cs.setLatchState(id, LatchState.CLEAR));
        cs.getValidConditions().forEach(id -> cs.setConditionState(id, ConditionState.YES));
        cs.getValidSwConditions().forEach(id -> cs.setSwConditionState(id, SwCondState.CLEAR));
        return cs;
    }

    @Test
    public void bulkSupplyShowsTheStateOrADash() throws Exception {
        // The panel is built with null and two sizes of 50; no console is needed for it to show a
        // state.
        BulkSupplyPanel panel = new BulkSupplyPanel(null, 50, 50);
        JLabel state = (JLabel) field(panel, "state");
        panel.updatePanel(BulkPowerState.BPF3);
        assertEquals("BPF3", state.getText());
        // A null state shows as a dash.
        panel.updatePanel(null);
        assertEquals("-", state.getText());
    }

    @Test
    public void valveSwitchesReadOpenOrShutByTheirKind() throws Exception {
        // Orifice and coolant valves are both set ON yet must read differently: the orifice valve
        // reads OPEN, while the coolant valve reads SHUT, as does the bypass valve that fill left
        // OFF, so the text depends on each valve's kind.
        CompState cs = fill(new CryoCompState());
        cs.setSwitchState(CompSwitches.SW_ORIFICE_VALVE, SwitchState.ON);
        cs.setSwitchState(CompSwitches.SW_COOLANT_VALVE, SwitchState.ON);
        CompressorControlPanel panel = new CompressorControlPanel(CompTypes.TYPE_CRYO, null);
        panel.updateControlPanel(cs);
        JLabel[] switches = (JLabel[]) field(panel, "switchStatus");
        assertEquals("OPEN", switches[CompSwitches.SW_ORIFICE_VALVE].getText());
        assertEquals("SHUT", switches[CompSwitches.SW_COOLANT_VALVE].getText());
        assertEquals("SHUT", switches[CompSwitches.SW_BYPASS_VALVE].getText());
        // The compressor switch is not a valve and plainly reads OFF.
        assertEquals("OFF", switches[CompSwitches.SW_COMPRESSOR].getText());
    }

    @Test
    public void coldPanelShowsValvePercentAndDriveState() throws Exception {
        ColdCompState cs = (ColdCompState) fill(new ColdCompState());
        // The fraction 0.255 must show as 25.5, which is the fraction times 100.
        cs.setValvePosition(ColdCompValves.VALVE_HGB, 0.255);
        cs.setVfdState(VfdState.FAULT);
        cs.setVfdFrequency(35);
        CompressorControlPanel panel = new CompressorControlPanel(CompTypes.TYPE_COLD, null);
        panel.updateControlPanel(cs);
        assertEquals("25.5", ((TextFieldX[]) field(panel, "valvePosition"))[ColdCompValves.VALVE_HGB].getText());
        assertEquals("FAULT", ((JLabel) field(panel, "vfdState")).getText());
        // After disableSystem, the drive state label is no longer enabled.
        panel.disableSystem();
        assertFalse(((JLabel) field(panel, "vfdState")).isEnabled());
    }

    @Test
    public void subscaleTableShowsAChannelAfterTwoFullStates() throws Exception {
        // The table is told its subsystem is subscale, the same name both updates below are sent
        // under.
        SubscaleTable table = new SubscaleTable(null);
        table.setSubsystems("subscale");
        MonitorFullState fs = new MonitorFullState();
        // The description is split at the backslash: the row checked shows only Inlet, indented by
        // two spaces.
        fs.addChannel(new MonitorChan("C1.", "Heat Exchanger\\Inlet", "C", -50, 50, 21.5));
        // Four empty BitSets give a monitor state with no bits set.
        fs.setMonitorState(new MonitorState(new BitSet(), new BitSet(), new BitSet(), new BitSet()));
        table.updateTableModel("subscale", fs);
        // The same full state is sent twice, because the test expects the channel to show only
        // after the second one.
        table.updateTableModel("subscale", fs);
        // An empty invokeAndWait returns only after the event-thread work queued before it, such
        // as the model updates, has run.
        SwingUtilities.invokeAndWait(() -> { });
        JTable t = (JTable) ((JScrollPane) table.getComponent(0)).getViewport().getView();
        // The channel is expected on row 11, read in the VALUE1_IND and DESCRIPTION_IND columns.
        assertEquals(21.5, t.getValueAt(11, SubscaleTable.VALUE1_IND));
        assertEquals("  Inlet", t.getValueAt(11, SubscaleTable.DESCRIPTION_IND));
    }
}
