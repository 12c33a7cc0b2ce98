/*
 * Holds a native array of unsigned shorts through the pointer in swigCPtr, passing values as int
 * because Java has no unsigned short. The public constructor allocates the array and owns it, so
 * delete frees it. Wrappers made by frompointer do not own their memory, and delete on them only
 * drops the pointer. finalize calls delete for objects that were never deleted explicitly.
 */
package ELROTEC;

public class ushortarray {
  private long swigCPtr;
  protected boolean swigCMemOwn;

  protected ushortarray(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  /**
   * Gives 0 for a null wrapper, so callers can hand null on as an empty native pointer.
   */
  protected static long getCPtr(ushortarray obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  /**
   * Clears ownership before freeing and then zeroes the pointer, so a second delete, or finalize
   * after an explicit delete, does nothing.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        AIOUSBJNI.delete_ushortarray(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public void setEl(SWIGTYPE_p_unsigned_short value) {
    AIOUSBJNI.ushortarray_el_set(swigCPtr, this, SWIGTYPE_p_unsigned_short.getCPtr(value));
  }

  public SWIGTYPE_p_unsigned_short getEl() {
    long cPtr = AIOUSBJNI.ushortarray_el_get(swigCPtr, this);
    // The returned pointer wrapper is built with ownership false and never frees the element
    // memory.
    return (cPtr == 0) ? null : new SWIGTYPE_p_unsigned_short(cPtr, false);
  }

  public void set_size(int value) {
    AIOUSBJNI.ushortarray__size_set(swigCPtr, this, value);
  }

  public int get_size() {
    return AIOUSBJNI.ushortarray__size_get(swigCPtr, this);
  }

  public ushortarray(long nelements) {
    this(AIOUSBJNI.new_ushortarray(nelements), true);
  }

  public int get(int index) {
    return AIOUSBJNI.ushortarray_get(swigCPtr, this, index);
  }

  public void set(int index, int value) {
    AIOUSBJNI.ushortarray_set(swigCPtr, this, index, value);
  }

  public String toString() {
    return AIOUSBJNI.ushortarray_toString(swigCPtr, this);
  }

  public SWIGTYPE_p_unsigned_short cast() {
    long cPtr = AIOUSBJNI.ushortarray_cast(swigCPtr, this);
    return (cPtr == 0) ? null : new SWIGTYPE_p_unsigned_short(cPtr, false);
  }

  public static ushortarray frompointer(SWIGTYPE_p_unsigned_short t) {
    long cPtr = AIOUSBJNI.ushortarray_frompointer(SWIGTYPE_p_unsigned_short.getCPtr(t));
    // Returns null when the native side yields 0; otherwise the new wrapper does not own the
    // array, so deleting it leaves the caller's memory alone.
    return (cPtr == 0) ? null : new ushortarray(cPtr, false);
  }

}
