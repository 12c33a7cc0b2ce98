/*
 * Collects signals, each a name, status, value and timestamp, in a list in the order they are
 * added, and renders them as text one per line; add wraps its arguments in a Signal and appends
 * it.
 */
package org.galvirio.ccs.example.SendArray;

import java.io.Serializable;
import java.util.ArrayList;

/** Class ArraySignal
 * Permet la creation d'un array
 * contenent plusieurs signaux
 * Un signal est un quadruplet (nom, statut, valeur, timestamp)
 */
public class ArraySignal implements Serializable {

    private static final long serialVersionUID = 6800298134542816608L;

    /**
     * Package-private, so same-package code such as WriterArray can read its size and clear it
     * directly.
     */
    ArrayList<Signal> aArray = new ArrayList<ArraySignal.Signal>();

    public ArraySignal() {
    }

    public class Signal implements Serializable {

        private static final long serialVersionUID = -1885168723434096989L;

        String name;
        int status;
        double value;
        long timeStamp;

        public Signal(String name, int status, double value, long timeStamp) {
            this.name = name;
            this.status = status;
            this.value = value;
            this.timeStamp = timeStamp;
        }

        @Override
        public String toString() {
            return " (" + name + "," + status + ", " + value + ", " + timeStamp + ")";
        }
    }

    public void add(String name, int status, double value, long timeStamp) {

        Signal mSig = new Signal(name, status, value, timeStamp);

        aArray.add(mSig);
    }

    @Override
    public String toString() {
        String tmp = "";

        for (Signal s : aArray) {
            // With no signals the result is empty; each signal gives one line that starts with a
            // space.
            tmp = tmp + s.toString() + "\n";
        }

        return tmp;
    }
}
