/*
 * Top module of an autochanger agent running alone; it passes null as the second argument to its
 * parent constructor, and hands each sensor update to the autochanger found by tree lookup.
 */
package org.galvirio.ccs.subsystems.fcs;

import org.galvirio.ccs.commons.annotations.LookupField;

/**
 * The top of an autochanger agent running alone.
 */
public class AutochangerMain extends MainModule {

    @LookupField(strategy = LookupField.Strategy.TREE)
    private Autochanger autochanger;

    public AutochangerMain(String name) {
        super(name, null);
    }

    @Override
    public void updateStateWithSensors() {
        autochanger.updateStateWithSensors();
    }
}
