/*
 * Maps each product name to an integer code read from AIOUSBJNI while the enum class initializes,
 * so the numbers are supplied by the native-facing layer and are not fixed in this file. Every
 * constant except ProductIDS_end is built by the int constructor. That constructor also moves the
 * shared counter SwigNext.next to one past the value just read. ProductIDS_end uses the
 * no-argument constructor and so takes the number that follows USB_AIO16_16F. swigValue hands a
 * constant's code out, and swigToEnum turns a code back into its constant.
 */
package ELROTEC;

public enum ProductIDS {
  /**
   * Constants are built in declaration order, so each getter runs once, in this order, during
   * class initialization; the order matters because every int constructor overwrites
   * SwigNext.next.
   */
  ProductIDS_begin(AIOUSBJNI.ProductIDS_begin_get()),
  ACCES_VENDOR_ID(AIOUSBJNI.ACCES_VENDOR_ID_get()),
  USB_DA12_8A_REV_A(AIOUSBJNI.USB_DA12_8A_REV_A_get()),
  USB_DA12_8A(AIOUSBJNI.USB_DA12_8A_get()),
  USB_DA12_8E(AIOUSBJNI.USB_DA12_8E_get()),
  USB_DIO_32(AIOUSBJNI.USB_DIO_32_get()),
  USB_DIO_32I(AIOUSBJNI.USB_DIO_32I_get()),
  USB_DIO_24(AIOUSBJNI.USB_DIO_24_get()),
  USB_DIO_48(AIOUSBJNI.USB_DIO_48_get()),
  USB_DIO_96(AIOUSBJNI.USB_DIO_96_get()),
  USB_DIO24_CTR6(AIOUSBJNI.USB_DIO24_CTR6_get()),
  USB_DI16A_REV_A1(AIOUSBJNI.USB_DI16A_REV_A1_get()),
  USB_DO16A_REV_A1(AIOUSBJNI.USB_DO16A_REV_A1_get()),
  USB_DI16A_REV_A2(AIOUSBJNI.USB_DI16A_REV_A2_get()),
  USB_DIO_16H(AIOUSBJNI.USB_DIO_16H_get()),
  USB_DI16A(AIOUSBJNI.USB_DI16A_get()),
  USB_DO16A(AIOUSBJNI.USB_DO16A_get()),
  USB_DIO_16A(AIOUSBJNI.USB_DIO_16A_get()),
  USB_IIRO_16(AIOUSBJNI.USB_IIRO_16_get()),
  USB_II_16(AIOUSBJNI.USB_II_16_get()),
  USB_RO_16(AIOUSBJNI.USB_RO_16_get()),
  USB_IIRO_8(AIOUSBJNI.USB_IIRO_8_get()),
  USB_II_8(AIOUSBJNI.USB_II_8_get()),
  USB_IIRO_4(AIOUSBJNI.USB_IIRO_4_get()),
  USB_IDIO_16(AIOUSBJNI.USB_IDIO_16_get()),
  USB_II_16_OLD(AIOUSBJNI.USB_II_16_OLD_get()),
  USB_IDO_16(AIOUSBJNI.USB_IDO_16_get()),
  USB_IDIO_8(AIOUSBJNI.USB_IDIO_8_get()),
  USB_II_8_OLD(AIOUSBJNI.USB_II_8_OLD_get()),
  USB_IDIO_4(AIOUSBJNI.USB_IDIO_4_get()),
  USB_CTR_15(AIOUSBJNI.USB_CTR_15_get()),
  USB_IIRO4_2SM(AIOUSBJNI.USB_IIRO4_2SM_get()),
  USB_IIRO4_COM(AIOUSBJNI.USB_IIRO4_COM_get()),
  USB_DIO16RO8(AIOUSBJNI.USB_DIO16RO8_get()),
  USB_DIO48DO24(AIOUSBJNI.USB_DIO48DO24_get()),
  USB_DIO24DO12(AIOUSBJNI.USB_DIO24DO12_get()),
  USB_DO24(AIOUSBJNI.USB_DO24_get()),
  PICO_DIO16RO8(AIOUSBJNI.PICO_DIO16RO8_get()),
  USBP_II8IDO4A(AIOUSBJNI.USBP_II8IDO4A_get()),
  USB_AI16_16A(AIOUSBJNI.USB_AI16_16A_get()),
  USB_AI16_16E(AIOUSBJNI.USB_AI16_16E_get()),
  USB_AI12_16A(AIOUSBJNI.USB_AI12_16A_get()),
  USB_AI12_16(AIOUSBJNI.USB_AI12_16_get()),
  USB_AI12_16E(AIOUSBJNI.USB_AI12_16E_get()),
  USB_AI16_64MA(AIOUSBJNI.USB_AI16_64MA_get()),
  USB_AI16_64ME(AIOUSBJNI.USB_AI16_64ME_get()),
  USB_AI12_64MA(AIOUSBJNI.USB_AI12_64MA_get()),
  USB_AI12_64M(AIOUSBJNI.USB_AI12_64M_get()),
  USB_AI12_64ME(AIOUSBJNI.USB_AI12_64ME_get()),
  USB_AI16_32A(AIOUSBJNI.USB_AI16_32A_get()),
  USB_AI16_32E(AIOUSBJNI.USB_AI16_32E_get()),
  USB_AI12_32A(AIOUSBJNI.USB_AI12_32A_get()),
  USB_AI12_32(AIOUSBJNI.USB_AI12_32_get()),
  USB_AI12_32E(AIOUSBJNI.USB_AI12_32E_get()),
  USB_AI16_64A(AIOUSBJNI.USB_AI16_64A_get()),
  USB_AI16_64E(AIOUSBJNI.USB_AI16_64E_get()),
  USB_AI12_64A(AIOUSBJNI.USB_AI12_64A_get()),
  USB_AI12_64(AIOUSBJNI.USB_AI12_64_get()),
  USB_AI12_64E(AIOUSBJNI.USB_AI12_64E_get()),
  USB_AI16_96A(AIOUSBJNI.USB_AI16_96A_get()),
  USB_AI16_96E(AIOUSBJNI.USB_AI16_96E_get()),
  USB_AI12_96A(AIOUSBJNI.USB_AI12_96A_get()),
  USB_AI12_96(AIOUSBJNI.USB_AI12_96_get()),
  USB_AI12_96E(AIOUSBJNI.USB_AI12_96E_get()),
  USB_AI16_128A(AIOUSBJNI.USB_AI16_128A_get()),
  USB_AI16_128E(AIOUSBJNI.USB_AI16_128E_get()),
  USB_AI12_128A(AIOUSBJNI.USB_AI12_128A_get()),
  USB_AI12_128(AIOUSBJNI.USB_AI12_128_get()),
  USB_AI12_128E(AIOUSBJNI.USB_AI12_128E_get()),
  USB_AI16_16F(AIOUSBJNI.USB_AI16_16F_get()),
  USB_AO_ARB1(AIOUSBJNI.USB_AO_ARB1_get()),
  USB_AO16_16A(AIOUSBJNI.USB_AO16_16A_get()),
  USB_AO16_16(AIOUSBJNI.USB_AO16_16_get()),
  USB_AO16_12A(AIOUSBJNI.USB_AO16_12A_get()),
  USB_AO16_12(AIOUSBJNI.USB_AO16_12_get()),
  USB_AO16_8A(AIOUSBJNI.USB_AO16_8A_get()),
  USB_AO16_8(AIOUSBJNI.USB_AO16_8_get()),
  USB_AO16_4A(AIOUSBJNI.USB_AO16_4A_get()),
  USB_AO16_4(AIOUSBJNI.USB_AO16_4_get()),
  USB_AO12_16A(AIOUSBJNI.USB_AO12_16A_get()),
  USB_AO12_16(AIOUSBJNI.USB_AO12_16_get()),
  USB_AO12_12A(AIOUSBJNI.USB_AO12_12A_get()),
  USB_AO12_12(AIOUSBJNI.USB_AO12_12_get()),
  USB_AO12_8A(AIOUSBJNI.USB_AO12_8A_get()),
  USB_AO12_8(AIOUSBJNI.USB_AO12_8_get()),
  USB_AO12_4A(AIOUSBJNI.USB_AO12_4A_get()),
  USB_AO12_4(AIOUSBJNI.USB_AO12_4_get()),
  USB_AIO16_16A(AIOUSBJNI.USB_AIO16_16A_get()),
  USB_AIO16_16E(AIOUSBJNI.USB_AIO16_16E_get()),
  USB_AIO12_16A(AIOUSBJNI.USB_AIO12_16A_get()),
  USB_AIO12_16(AIOUSBJNI.USB_AIO12_16_get()),
  USB_AIO12_16E(AIOUSBJNI.USB_AIO12_16E_get()),
  USB_AIO16_64MA(AIOUSBJNI.USB_AIO16_64MA_get()),
  USB_AIO16_64ME(AIOUSBJNI.USB_AIO16_64ME_get()),
  USB_AIO12_64MA(AIOUSBJNI.USB_AIO12_64MA_get()),
  USB_AIO12_64M(AIOUSBJNI.USB_AIO12_64M_get()),
  USB_AIO12_64ME(AIOUSBJNI.USB_AIO12_64ME_get()),
  USB_AIO16_32A(AIOUSBJNI.USB_AIO16_32A_get()),
  USB_AIO16_32E(AIOUSBJNI.USB_AIO16_32E_get()),
  USB_AIO12_32A(AIOUSBJNI.USB_AIO12_32A_get()),
  USB_AIO12_32(AIOUSBJNI.USB_AIO12_32_get()),
  USB_AIO12_32E(AIOUSBJNI.USB_AIO12_32E_get()),
  USB_AIO16_64A(AIOUSBJNI.USB_AIO16_64A_get()),
  USB_AIO16_64E(AIOUSBJNI.USB_AIO16_64E_get()),
  USB_AIO12_64A(AIOUSBJNI.USB_AIO12_64A_get()),
  USB_AIO12_64(AIOUSBJNI.USB_AIO12_64_get()),
  USB_AIO12_64E(AIOUSBJNI.USB_AIO12_64E_get()),
  USB_AIO16_96A(AIOUSBJNI.USB_AIO16_96A_get()),
  USB_AIO16_96E(AIOUSBJNI.USB_AIO16_96E_get()),
  USB_AIO12_96A(AIOUSBJNI.USB_AIO12_96A_get()),
  USB_AIO12_96(AIOUSBJNI.USB_AIO12_96_get()),
  USB_AIO12_96E(AIOUSBJNI.USB_AIO12_96E_get()),
  USB_AIO16_128A(AIOUSBJNI.USB_AIO16_128A_get()),
  USB_AIO16_128E(AIOUSBJNI.USB_AIO16_128E_get()),
  USB_AIO12_128A(AIOUSBJNI.USB_AIO12_128A_get()),
  USB_AIO12_128(AIOUSBJNI.USB_AIO12_128_get()),
  USB_AIO12_128E(AIOUSBJNI.USB_AIO12_128E_get()),
  USB_AIO16_16F(AIOUSBJNI.USB_AIO16_16F_get()),
  /**
   * Gets SwigNext.next, which USB_AIO16_16F's constructor left at that constant's code plus one;
   * if that code were 200, this constant's code would be 201.
   */
  ProductIDS_end;

  /**
   * Returns the code stored in the constant, not its ordinal; the two differ whenever the codes do
   * not run 0, 1, 2 in declaration order.
   */
  public final int swigValue() {
    return swigValue;
  }

  /**
   * Finds the constant whose code equals the argument, and throws IllegalArgumentException instead
   * of returning null when none matches.
   */
  public static ProductIDS swigToEnum(int swigValue) {
    ProductIDS[] swigValues = ProductIDS.class.getEnumConstants();
    // The fast path treats the code as an index into the constants in declaration order, and
    // accepts the result only if the constant there carries that same code. The bounds checks come
    // first, so a negative or too-large value never indexes the array. For example, value 3 with
    // at least four constants returns the fourth constant only if its code is also 3.
    if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
      return swigValues[swigValue];
    // The fallback scans every constant and returns the first match, so if two getters returned
    // the same code, the constant declared earlier wins.
    for (ProductIDS swigEnum : swigValues)
      if (swigEnum.swigValue == swigValue)
        return swigEnum;
    throw new IllegalArgumentException("No enum " + ProductIDS.class + " with value " + swigValue);
  }

  @SuppressWarnings("unused")
  private ProductIDS() {
    // Post-increment: this constant takes the counter's current value and leaves the next value
    // for the following constant, so constants without arguments get consecutive codes.
    this.swigValue = SwigNext.next++;
  }

  @SuppressWarnings("unused")
  private ProductIDS(int swigValue) {
    this.swigValue = swigValue;
    // Makes a following argument-less constant continue from this code; a code of
    // Integer.MAX_VALUE would wrap the counter to Integer.MIN_VALUE.
    SwigNext.next = swigValue+1;
  }

  @SuppressWarnings("unused")
  private ProductIDS(ProductIDS swigEnum) {
    // Gives this constant the same code as another one, so both share one code, and swigToEnum
    // returns whichever is declared first; the counter advances past that shared code.
    this.swigValue = swigEnum.swigValue;
    SwigNext.next = this.swigValue+1;
  }

  /**
   * Set exactly once per constant by whichever constructor built it.
   */
  private final int swigValue;

  /**
   * The counter sits in a nested class because an enum constructor may not refer to the enum's own
   * non-constant static fields. It starts at 0, so a leading constant without an argument would
   * get code 0.
   */
  private static class SwigNext {
    private static int next = 0;
  }
}
