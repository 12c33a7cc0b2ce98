package ELROTEC;

/**
 * Wraps the native information record of one device.
 */
public class AIODeviceInfo {
  private final long swigCPtr;
  protected boolean swigCMemOwn;

  protected AIODeviceInfo(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  public String getName() {
    return AIOUSBJNI.AIODeviceInfo_Name_get(swigCPtr);
  }
}
