/*
 * Only USB_SPEED_begin reads its code from AIOUSBJNI. The four constants after it take no argument
 * and are numbered by SwigNext.next in declaration order, so reordering or inserting constants
 * changes their codes.
 */
package ELROTEC;

public enum USB_SPEED {
  USB_SPEED_begin(AIOUSBJNI.USB_SPEED_begin_get()),
  /**
   * If USB_SPEED_begin's code were 10, usUnknown would get 11, usLowFull 12, usHigh 13 and
   * USB_SPEED_end 14.
   */
  usUnknown,
  usLowFull,
  usHigh,
  USB_SPEED_end;

  public final int swigValue() {
    return swigValue;
  }

  public static USB_SPEED swigToEnum(int swigValue) {
    USB_SPEED[] swigValues = USB_SPEED.class.getEnumConstants();
    if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
      return swigValues[swigValue];
    for (USB_SPEED swigEnum : swigValues)
      if (swigEnum.swigValue == swigValue)
        return swigEnum;
    throw new IllegalArgumentException("No enum " + USB_SPEED.class + " with value " + swigValue);
  }

  @SuppressWarnings("unused")
  private USB_SPEED() {
    this.swigValue = SwigNext.next++;
  }

  @SuppressWarnings("unused")
  private USB_SPEED(int swigValue) {
    this.swigValue = swigValue;
    SwigNext.next = swigValue+1;
  }

  @SuppressWarnings("unused")
  private USB_SPEED(USB_SPEED swigEnum) {
    this.swigValue = swigEnum.swigValue;
    SwigNext.next = this.swigValue+1;
  }

  private final int swigValue;

  private static class SwigNext {
    private static int next = 0;
  }
}
