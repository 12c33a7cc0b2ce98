/*
 * Adds no members, so it gives a subclass type with the same reference fields as its parent.
 */
package org.galvirio.ccs.description;

public class SuperClassWithReference extends ClassWithReference {
    
}
