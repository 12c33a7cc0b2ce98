/*
 * Carries a set of typed fields that tests fill in and then read directly. The nArgs field records
 * which constructor ran, and the class provides a setter that rewrites its input. The class
 * defines equality and hashing over most of its fields so that built components can be compared
 * with each other. Subclasses add constructors that fill fields in a chain.
 */
package org.galvirio.ccs.description;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.Objects;

import org.galvirio.ccs.commons.annotations.ConfigurationParameter;

public class ComponentNoConstructor {

    protected String greet;
    /**
     * This is the only field marked with the configuration annotation, and it can be changed only
     * through setAnInt.
     */
    @ConfigurationParameter
    private int anInt;
    protected boolean aBool;
    protected double aDouble;
    protected double[] dblArray;
    protected int[] intArray;
    protected Map<String, Integer> map;
    protected String greetFrom;
    // number of arguments of the constructor that was called
    protected int nArgs = 0;

    public int getAnInt() {
        return anInt;
    }

    public void setAnInt(int i) {
        this.anInt = i;
    }

    public boolean isABool() {
        return aBool;
    }

    public double getADouble() {
        return aDouble;
    }

    public double[] getDblArray() {
        return dblArray;
    }

    public int[] getIntArray() {
        return intArray;
    }

    public Map<String, Integer> getMap() {
        // Returns a read-only view that is backed by the field, so changes made later to the
        // field's map still show through it.
        return Collections.unmodifiableMap(map);
    }

    public void setGreetFrom(String greetFrom) {
        // Adds a suffix to the value it is given, so "HiFrom" is stored as "HiFromSetter".
        this.greetFrom = greetFrom + "Setter";
    }

    /**
     * This is true only when aBool is true and aDouble is nonzero; anInt, greetFrom and nArgs are
     * not checked.
     */
    public boolean allIsSet() {
        return greet != null
                && aBool
                && aDouble != 0.
                && dblArray != null
                && intArray != null
                && map != null;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        // The class check passes in either direction, so a subclass instance can equal a parent
        // instance when their fields match. anInt, greetFrom and nArgs are ignored.
        if (!getClass().isAssignableFrom(obj.getClass())
                && !obj.getClass().isAssignableFrom(getClass())) {
            return false;
        }
        final ComponentNoConstructor other = (ComponentNoConstructor) obj;
        if (!Objects.equals(this.greet, other.greet)) {
            return false;
        }
        if (this.aBool != other.aBool) {
            return false;
        }
        // Comparing the raw bits makes NaN equal to NaN, and makes 0.0 unequal to -0.0.
        if (Double.doubleToLongBits(this.aDouble) != Double.doubleToLongBits(other.aDouble)) {
            return false;
        }
        if (!Arrays.equals(this.dblArray, other.dblArray)) {
            return false;
        }
        if (!Arrays.equals(this.intArray, other.intArray)) {
            return false;
        }
        // The map is checked last, so once both maps are null every other field has already
        // matched.
        if (this.map == null && other.map == null) {
            return true;
        }
        if (this.map == null || other.map == null) {
            return false;
        }
        // Once the sizes match, each key must map to an equal non-null value in the other map. A
        // null value on this side fails, because equals is called on the other side's value.
        if (this.map.size()!=other.map.size()) return false;
        for (Map.Entry<String, Integer> entry : map.entrySet()) {
            Integer otherVal = other.map.get(entry.getKey());
            if (otherVal == null) return false;
            if (!otherVal.equals(entry.getValue()))return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // map is left out of the hash. Objects that are equal still agree on every hashed field,
        // so equal objects hash alike.
        int hash = 5;
        hash = 23 * hash + Objects.hashCode(this.greet);
        hash = 23 * hash + (this.aBool ? 1 : 0);
        // This folds the 64-bit pattern of aDouble into an int by XOR-ing its high half into its
        // low half.
        hash = 23 * hash + (int) (Double.doubleToLongBits(this.aDouble) ^ (Double.doubleToLongBits(this.aDouble) >>> 32));
        hash = 23 * hash + Arrays.hashCode(this.dblArray);
        hash = 23 * hash + Arrays.hashCode(this.intArray);
        return hash;
    }

    @Override
    public String toString() {
        return this.getClass().getSimpleName()+"{" + "greet='" + greet + ", anInt=" + anInt + ", aBool=" + aBool + ", aDouble=" + aDouble + ", intArray=" + Arrays.toString(intArray) + ", dblArray=" + Arrays.toString(dblArray) + "} "+super.toString();
    }

}
