package org.galvirio.ccs.subsystem.teststand.data;

import java.io.Serializable;

/** The configuration of a test stand: the configuration state its {@link TSState} carries. */
public class TSConfig implements Serializable {

    private static final long serialVersionUID = 1L;
    private int cfgstate;

    public int getCfgstate() {
        return cfgstate;
    }
}
