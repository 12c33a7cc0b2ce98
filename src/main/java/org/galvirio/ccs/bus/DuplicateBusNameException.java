/*
 * Unchecked error for a bus name already in use; toString appends the extra information in
 * parentheses.
 */
package org.galvirio.ccs.bus;

public class DuplicateBusNameException extends RuntimeException {

    public final String name;
    public final String additionalInformation;

    public DuplicateBusNameException(String name, String additionalInformation) {
        this.name = name;
        this.additionalInformation = additionalInformation;
    }

    @Override
    public String toString() {
        return super.toString() + " " + name + " (" + additionalInformation + ")";
    }
}
