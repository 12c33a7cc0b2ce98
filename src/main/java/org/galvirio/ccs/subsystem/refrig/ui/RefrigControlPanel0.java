package org.galvirio.ccs.subsystem.refrig.ui;

import javax.swing.JPanel;

import org.galvirio.ccs.subsystem.refrig.data.RefrigState;

/**
 * The control panel of an older refrigeration test stand: it sends its commands to the
 * subsystem set, shows the state given, and is disabled while the subsystem is away.
 */
public abstract class RefrigControlPanel0 extends JPanel {

    private static final long serialVersionUID = 1L;

    public abstract void setSubsystem(String name);

    public abstract void updateControlPanel(RefrigState rs);

    public abstract void disableSystem();
}
