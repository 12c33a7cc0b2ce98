package ELROTEC;

/**
 * Wraps a native buffer of digital line values, one per line, initialised from a string of '0'
 * and '1' characters.
 */
public class DIOBuf {
  private long swigCPtr;
  protected boolean swigCMemOwn;

  protected DIOBuf(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  public DIOBuf(String bits) {
    this(AIOUSBJNI.new_DIOBuf(bits), true);
  }

  protected static long getCPtr(DIOBuf obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        AIOUSBJNI.delete_DIOBuf(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public void set(int index, short value) {
    AIOUSBJNI.DIOBuf_set(swigCPtr, index, value);
  }

  public int get(int index) {
    return AIOUSBJNI.DIOBuf_get(swigCPtr, index);
  }
}
