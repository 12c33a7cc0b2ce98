package org.galvirio.ccs.subsystem.common;

import java.util.Observable;

import org.galvirio.ccs.framework.Module;

/**
 * A module that turns each value of its input into a value of its output: every update named
 * {@code input} goes through {@link #processInput}; a non-null result is told to the other
 * modules under the name {@code output}, with the input's time.
 */
public abstract class UnaryOpModule extends Module {

    private static final long serialVersionUID = 1L;

    String input;
    String output;

    public String getInput() {
        return input;
    }

    public void setInput(String input) {
        this.input = input;
    }

    public String getOutput() {
        return output;
    }

    public void setOutput(String output) {
        this.output = output;
    }

    /** The output value for an input value taken at {@code timeStamp}, or null for none. */
    public abstract Object processInput(String input, String output, Object val, long timeStamp);

    @Override
    public void processUpdate(Observable source, ValueUpdate update) {
        if (update.getName().equals(input)) {
            Object result = processInput(input, output, update.getValue(), update.getTimeStamp());
            if (result != null) {
                setChanged();
                notifyObservers(new ValueUpdate(this, output, result, update.getTimeStamp()));
            }
        }
    }
}
