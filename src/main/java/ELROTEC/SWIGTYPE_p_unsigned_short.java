/*
 * Holds a raw native address as a long; getCPtr passes it to native calls and gives 0 for a null
 * wrapper.
 */
package ELROTEC;

/**
 * An opaque native pointer to unsigned shorts.
 */
public class SWIGTYPE_p_unsigned_short {
  private final long swigCPtr;

  protected SWIGTYPE_p_unsigned_short(long cPtr, boolean futureUse) {
    swigCPtr = cPtr;
  }

  protected SWIGTYPE_p_unsigned_short() {
    swigCPtr = 0;
  }

  protected static long getCPtr(SWIGTYPE_p_unsigned_short obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }
}
