/*
 * Keeps up to three ComponentNoConstructor references in a fixed array. One of two constructors
 * fills it, and getters read each slot back by position.
 */
package org.galvirio.ccs.description;

public class ComponentWithRefParms
{
  /**
   * Slot 0 is left, slot 1 is right, slot 2 is other.
   */
  private final ComponentNoConstructor[] components = new ComponentNoConstructor[3];

    /**
     * Setup the references to our components
     *
     * @param left
     * @param right
     */
    public ComponentWithRefParms(ComponentNoConstructor left, ComponentNoConstructor right)
    {
        components[0] = left;
        components[1] = right;
    }

    /**
     * Needs at least three elements, each a ComponentNoConstructor or null. A shorter array throws
     * ArrayIndexOutOfBoundsException, another element type throws ClassCastException, and elements
     * past index 2 are ignored.
     */
    public ComponentWithRefParms(Object[] components) {
        this.components[0] = (ComponentNoConstructor) components[0];
        this.components[1] = (ComponentNoConstructor) components[1];
        this.components[2] = (ComponentNoConstructor) components[2];
    }

    public ComponentNoConstructor getLeft()
  {
    return components[0];
  }

  public ComponentNoConstructor getRight()
  {
    return components[1];
  }

  public ComponentNoConstructor getOther()
  {
    // Returns null when the two-argument constructor was used, since it never sets slot 2.
    return components[2];
  }
}
