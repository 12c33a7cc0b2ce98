/*
 * Runs a small script of text steps. parseSequence, called from initModule, turns each string into
 * a Step: it capitalises the first word, loads the nested class of that name and passes all the
 * words to init. execute starts at a named label, and each step returns the index of the next one
 * until a negative index ends the run. A state flag refuses overlapping runs, and start runs the
 * "startup" label when one exists.
 */
package org.galvirio.ccs.subsystem.common;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.commons.beanutils.MethodUtils;
import org.galvirio.ccs.framework.Module;

/**
 * Sequencer takes a list of commands and named step location. it executes the commands in sequence and hops to the
 * location when a goto command is encountered
 *
 */
public class Sequencer extends Module {

    private static final long serialVersionUID = 2620624966948422368L;

    enum State {

        HALTED, RUNNING
    }

    /**
     * execute returns the next program counter: the default moves to the following step, and a
     * negative value stops the sequence.
     */
    public static abstract class Step {

        public abstract void init(String[] args);

        public int execute(Sequencer s, int pc) {
            return pc + 1;
        }
    }

    public static class Goto extends Step {

        String destLabel;

        @Override
        public void init(String[] args) {
            // Expects "goto <label>"; the target is resolved each time the step executes.
            destLabel = args[1];
        }

        @Override
        public int execute(Sequencer s, int pc) {
            // An unknown label makes indexOf return -1, which ends the run.
            return s.findLabel(destLabel);
        }
    }

    /**
     * Does nothing when executed; its position in steps is the jump target.
     */
    public static class Label extends Step {

        String name;

        @Override
        public void init(String[] args) {
            name = args[1];
        }

    }

    public static class CallMethod extends Step {

        String destination;
        String method;

        @Override
        public void init(String[] args) {
            // Expects "callMethod <module> <method>"; the method is invoked reflectively with no
            // arguments.
            destination = args[1];
            method = args[2];
        }

        @Override
        public int execute(Sequencer s, int pc) {
            Module m = s.getModule(destination);
            try {
                MethodUtils.invokeMethod(m, method, null);
            } catch (Exception e) {
                // Any reflective failure aborts the whole run; execute's finally block still sets
                // the state back to HALTED.
                throw new RuntimeException("cannot call method ", e);
            }
            return super.execute(s, pc);
        }
    }

    public static class SleepMillis extends Step {

        long millis;

        @Override
        public void init(String[] args) {
            // Expects "sleepMillis <ms>"; a non-numeric value throws NumberFormatException while
            // parsing.
            millis = Long.parseLong(args[1]);
        }

        @Override
        public int execute(Sequencer s, int pc) {
            try {
                Thread.sleep(millis);
            } catch (InterruptedException e) {
                // An interrupted sleep is logged, and the sequence ends.
                log.warn("interrupted wait " + e);
                // Restores the interrupt flag that catching cleared, so callers can still see the
                // interrupt.
                Thread.currentThread().interrupt();
                return -1;
            }
            return super.execute(s, pc);
        }
    }

    public static class Stop extends Step {

        public Stop() {
        }

        @Override
        public void init(String[] args) {
        }

        @Override
        public int execute(Sequencer s, int pc) {
            // A negative counter ends execute's loop.
            return -1;
        }
    }

    public static class WaitForUpdate extends Step {

        String property;

        @Override
        public void init(String[] args) {
            throw new IllegalAccessError("not implemented");
        }

    }

    public static class WaitForProperty extends Step {

        String targetModule;
        String property;
        long millis = 20;

        public WaitForProperty() {
        }

        @Override
        public void init(String[] args) {
            throw new IllegalAccessError("not implemented");
        }

    }

    /**
     * Parsed steps in sequence order; the program counter indexes this list.
     */
    ArrayList<Step> steps = new ArrayList<>();

    ArrayList<String> sequence = new ArrayList<>(); // list of steps or comands defining the sequence

    /**
     * Maps a label name to its step; when a label name repeats, put keeps the later step.
     */
    HashMap<String, Label> labels = new HashMap<>();

    public ArrayList<String> getSequence() {
        return sequence;
    }

    public void setSequence(ArrayList<String> sequence) {
        this.sequence = sequence;
    }

    protected void parseSequence() {
        System.out.println(Label.class.getName());
        for (String s : sequence) {
            // Words are split on runs of spaces, e.g. "sleepMillis 500" becomes ["sleepMillis",
            // "500"].
            String ss[] = s.split(" +");
            // Only the first letter is capitalised, so "sleepMillis" maps to SleepMillis; a
            // leading space yields an empty first word, and substring throws on it.
            String cls = ss[0].substring(0, 1).toUpperCase() + ss[0].substring(1);
            try {
                // Nested classes are named Sequencer$Name; an unknown word fails with
                // ClassNotFoundException below.
                Class<Step> stepClass = (Class<Step>) Class.forName(Sequencer.class.getName() + "$" + cls);
                Step instance = stepClass.newInstance();
                instance.init(ss);
                steps.add(instance);
                // Labels are registered under their second word.
                if (instance instanceof Label) {
                    labels.put(ss[1], (Label) instance);
                }
            } catch (ClassNotFoundException e) {
                log.error("cannot interpret step " + s + " class not found");
                throw new RuntimeException(e);
            } catch (InstantiationException e) {
                throw new RuntimeException(e);
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }

        }
    }

    @Override
    public void initModule() {
        parseSequence();
    }

    State state = State.HALTED;

    // Program counter
    int pc = 0;

    @Override
    public void start() {
        super.start();
        if (labels.containsKey("startup")) {
            execute("startup");
        }
    }

    /**
     * Returns -1 for an unknown label.
     */
    public int findLabel(String label) {
        Label l = labels.get(label);
        return steps.indexOf(l);
    }

    public void execute(String label) {
        // Only the check and set of state are synchronized, so a second caller fails at once
        // instead of waiting for the run to end.
        synchronized (this) {
            if (state == State.RUNNING) {
                throw new RuntimeException("Sequencer cannot execute if already running");
            }
            state = State.RUNNING;
        }
        try {
            // An unknown start label gives -1, and steps.get(-1) throws on the first pass of the
            // loop.
            pc = findLabel(label);
            do {
                // Running past the last step makes pc equal steps.size(), so get throws rather
                // than halting normally.
                pc = steps.get(pc).execute(this, pc);
            } while (pc >= 0);
        } finally {
            // Runs on normal end and on exceptions, so a failed step never leaves the sequencer
            // stuck in RUNNING.
            synchronized (this) {
                state = State.HALTED;
            }
        }
    }

}
