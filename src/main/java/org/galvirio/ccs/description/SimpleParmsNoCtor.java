/*
 * Carries named and unnamed configuration fields of string, int, boolean, double and array types,
 * with getters and value-based equals and hashCode. The fields are package-private, so
 * SimpleParmsWithCtor fills them directly. equals also compares map, while hashCode leaves it out;
 * equal objects still hash alike.
 */
package org.galvirio.ccs.description;

import java.util.Arrays;
import java.util.Map;
import java.util.Objects;

import org.galvirio.ccs.commons.annotations.ConfigurationParameter;

/**
 * Simple class to use for tests that has a variety of simple configuration
 * parameters.
 *
 */
public class SimpleParmsNoCtor {

    /**
     * Exposed under the parameter name "name" and has no getter.
     */
    @ConfigurationParameter(name = "name")
    String aname;

    @ConfigurationParameter(name = "aString")
    String aString;

    @ConfigurationParameter
    int anInt;

    /**
     * The only parameter flagged with isFinal = true.
     */
    @ConfigurationParameter(isFinal = true)
    boolean aBool;

    @ConfigurationParameter(name = "aDouble")
    double aDouble;

    double[] dblArray;

    @ConfigurationParameter
    int[] intArray;
    Map<String, Integer> map;

    public String getAString() {
        return aString;
    }

    public int getAnInt() {
        return anInt;
    }

    public boolean isABool() {
        return aBool;
    }

    public double getADouble() {
        return aDouble;
    }

    @Override
    public int hashCode() {
        int hash = 5;
        hash = 23 * hash + Objects.hashCode(this.aname);
        hash = 23 * hash + Objects.hashCode(this.aString);
        hash = 23 * hash + this.anInt;
        hash = 23 * hash + (this.aBool ? 1 : 0);
        // Folds the 64-bit pattern of aDouble into an int by XORing its high and low halves,
        // matching the bitwise comparison used in equals.
        hash = 23 * hash + (int) (Double.doubleToLongBits(this.aDouble) ^ (Double.doubleToLongBits(this.aDouble) >>> 32));
        hash = 23 * hash + Arrays.hashCode(this.dblArray);
        hash = 23 * hash + Arrays.hashCode(this.intArray);
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        // Accepts obj when either class is assignable from the other, so a SimpleParmsWithCtor and
        // a SimpleParmsNoCtor with the same field values compare equal.
        if (!(this.getClass().isAssignableFrom(obj.getClass()) || obj.getClass().isAssignableFrom(this.getClass()))) {
            return false;
        }
        final SimpleParmsNoCtor other = (SimpleParmsNoCtor) obj;
        if (!Objects.equals(this.aname, other.aname)) {
            return false;
        }
        if (!Objects.equals(this.aString, other.aString)) {
            return false;
        }
        if (this.anInt != other.anInt) {
            return false;
        }
        if (this.aBool != other.aBool) {
            return false;
        }
        // Comparing bit patterns makes NaN equal to NaN and tells 0.0 apart from -0.0, unlike ==.
        if (Double.doubleToLongBits(this.aDouble) != Double.doubleToLongBits(other.aDouble)) {
            return false;
        }
        if (!Arrays.equals(this.dblArray, other.dblArray)) {
            return false;
        }
        if (!Arrays.equals(this.intArray, other.intArray)) {
            return false;
        }
        if (!Objects.equals(this.map, other.map)) {
            return false;
        }
        // both maps are null here, or neither is
        if (map == null) {
            return true;
        }
        if (map.size() != other.map.size()) {
            return false;
        }
        // Every key in this map must map to an equal, non-null value in the other map.
        for (Map.Entry<String, Integer> entry : map.entrySet()) {
            Integer otherVal = other.map.get(entry.getKey());
            if (otherVal == null) {
                return false;
            }
            if (!otherVal.equals(entry.getValue())) {
                return false;
            }
        }
        return true;
    }

    @Override
    public String toString() {
        // Ends with Object's toString, which appends the class name and the hash from the
        // overridden hashCode.
        return "ModuleWithSimpleParms{"
                + "aName='" + aname + '\''
                + "aString='" + aString + '\''
                + ", anInt=" + anInt
                + ", aBool=" + aBool
                + ", aDouble=" + aDouble
                + ", intArray=" + Arrays.toString(intArray)
                + ", dblArray=" + Arrays.toString(dblArray)
                + "} " + super.toString();
    }

    /**
     * Returns the array itself, so changes the caller makes show up in this object.
     */
    public double[] getDblArray() {
        return dblArray;
    }

    public int[] getIntArray() {
        return intArray;
    }

}
