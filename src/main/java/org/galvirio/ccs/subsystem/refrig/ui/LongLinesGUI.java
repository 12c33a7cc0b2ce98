package org.galvirio.ccs.subsystem.refrig.ui;

import javax.swing.JComponent;

/**
 * The window of the long lines test stand ({@code ccs-refrig-longlines}): as {@link RefrigGUI},
 * laid out as a {@link LongLinesAssembly}.
 */
public class LongLinesGUI extends RefrigGUI {

    private final LongLinesAssembly assembly;

    public LongLinesGUI() {
        super("LongLines", "ccs-refrig-longlines");
        assembly = new LongLinesAssembly(this);
        table = assembly.getTrendingTable();
        controls = assembly.getControlPanel();
        controls.setSubsystem(dest);
    }

    @Override
    public JComponent getGuiLayout() {
        return assembly;
    }
}
