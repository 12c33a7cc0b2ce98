// Stand-in for the MAQ20 discrete module's frequency-measuring functions: the input is wired to
// the module's PWM output (see Maq20DiscretePulse).
package org.galvirio.ccs.drivers.dataforth;

import org.galvirio.ccs.drivers.commons.DriverException;

public class Maq20DiscreteFreq {

    private final Maq20 maq;
    private final int id;

    public Maq20DiscreteFreq(Maq20 maq, int id) {
        this.maq = maq;
        this.id = id;
    }

    public double getFrequency(int func) throws DriverException {
        return Maq20DiscretePulse.pwmFrequency(maq, id);
    }
}
