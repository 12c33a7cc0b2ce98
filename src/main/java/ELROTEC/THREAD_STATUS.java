/*
 * Maps thread-state names to integer codes read from AIOUSBJNI during class initialization, using
 * the same counter, lookup and constructors as ProductIDS. Only THREAD_STATUS_end has no explicit
 * code, so it takes TERMINATING's code plus one.
 */
package ELROTEC;

public enum THREAD_STATUS {
  THREAD_STATUS_begin(AIOUSBJNI.THREAD_STATUS_begin_get()),
  INVALID_OBJECT(AIOUSBJNI.INVALID_OBJECT_get()),
  NOT_STARTED(AIOUSBJNI.NOT_STARTED_get()),
  RUNNING(AIOUSBJNI.RUNNING_get()),
  WITH_DATA(AIOUSBJNI.WITH_DATA_get()),
  TERMINATED(AIOUSBJNI.TERMINATED_get()),
  RUNNING_OR_WITH_DATA(AIOUSBJNI.RUNNING_OR_WITH_DATA_get()),
  JOINED(AIOUSBJNI.JOINED_get()),
  TERMINATED_OVERRUN(AIOUSBJNI.TERMINATED_OVERRUN_get()),
  TERMINATING(AIOUSBJNI.TERMINATING_get()),
  THREAD_STATUS_end;

  public final int swigValue() {
    return swigValue;
  }

  public static THREAD_STATUS swigToEnum(int swigValue) {
    THREAD_STATUS[] swigValues = THREAD_STATUS.class.getEnumConstants();
    // Status codes coming back from the native side are resolved here; an unexpected code throws
    // IllegalArgumentException rather than yielding null, so callers must handle that case.
    if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
      return swigValues[swigValue];
    for (THREAD_STATUS swigEnum : swigValues)
      if (swigEnum.swigValue == swigValue)
        return swigEnum;
    throw new IllegalArgumentException("No enum " + THREAD_STATUS.class + " with value " + swigValue);
  }

  @SuppressWarnings("unused")
  private THREAD_STATUS() {
    this.swigValue = SwigNext.next++;
  }

  @SuppressWarnings("unused")
  private THREAD_STATUS(int swigValue) {
    this.swigValue = swigValue;
    SwigNext.next = swigValue+1;
  }

  @SuppressWarnings("unused")
  private THREAD_STATUS(THREAD_STATUS swigEnum) {
    this.swigValue = swigEnum.swigValue;
    SwigNext.next = this.swigValue+1;
  }

  private final int swigValue;

  private static class SwigNext {
    private static int next = 0;
  }
}
