/*
 * Derives a channel value as the sum of the current values of ch1 and ch2, read again at every
 * evaluation.
 */
package org.galvirio.ccs.subsystem.demo.main;

import org.galvirio.ccs.monitor.Channel;
import org.galvirio.ccs.monitor.DerivedChannel;

public class DemoDerivedChannel extends DerivedChannel {

    private Channel ch1;
    private Channel ch2;

    @Override
    public double evaluateDerivedValue(){
        double sum1=ch1.getValue();
        double sum2=ch2.getValue();
        return sum1+sum2;
    }



}
