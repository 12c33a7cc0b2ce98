/*
 * Base for modules that combine two named inputs into one named output. processUpdate keeps the
 * latest value of whichever input an update names. tick publishes op() of the two stored values as
 * an update under the output name. Inputs may arrive at any rate, and each tick reuses the last
 * values, which start at zero.
 */
package org.galvirio.ccs.subsystem.common;

import java.util.Observable;

import org.galvirio.ccs.framework.Module;

public abstract class BinaryOpModule extends Module {

    private static final long serialVersionUID = -3267922300622901500L;

    String input1;
    String input2;
    String output;
    
    protected double current1;
    protected double current2;

    public String getInput1() {
        return input1;
    }

    public void setInput1(String input1) {
        this.input1 = input1;
    }

    public String getInput2() {
        return input2;
    }

    public void setInput2(String input2) {
        this.input2 = input2;
    }

    public String getOutput() {
        return output;
    }

    public void setOutput(String output) {
        this.output = output;
    }

    public abstract double op();

    @Override
    public void processUpdate(Observable source, ValueUpdate update) {
        // Only updates whose name matches one of the two inputs are stored; any other name is
        // ignored.
        if (update.getName().equals(input1)) {
            current1 = (double) update.getValue();
        } else if (update.getName().equals(input2)) {
            current2 = (double) update.getValue();
        }
    }

    @Override
    public void tick() {
        try {
            // setChanged has to come first, otherwise Observable's notifyObservers delivers
            // nothing.
            setChanged();
            notifyObservers(new ValueUpdate(this, output, op()));
        } catch (Exception e) {
            log.error(e);
        }
    }

}
