/*
 * Maps each vendor request name to an integer code and back. Every constant except the last takes
 * its code from a native accessor call, and the nested SwigNext counter records one past the most
 * recent code. That lets VENDOR_REQUEST_end, which has no argument, take the next number in
 * sequence. swigValue returns a constant's code, and swigToEnum finds the constant for a code.
 */
package ELROTEC;

/**
 * Each constant takes its integer code from the native library when this enum is first loaded, so
 * the ELROTEC native library must already be loadable at that point.
 */
public enum VENDOR_REQUEST {
  VENDOR_REQUEST_begin(AIOUSBJNI.VENDOR_REQUEST_begin_get()),
  AUR_DIO_WRITE(AIOUSBJNI.AUR_DIO_WRITE_get()),
  AUR_DIO_READ(AIOUSBJNI.AUR_DIO_READ_get()),
  AUR_DIO_CONFIG(AIOUSBJNI.AUR_DIO_CONFIG_get()),
  AUR_DIO_CONFIG_QUERY(AIOUSBJNI.AUR_DIO_CONFIG_QUERY_get()),
  AUR_CTR_READ(AIOUSBJNI.AUR_CTR_READ_get()),
  AUR_CTR_MODE(AIOUSBJNI.AUR_CTR_MODE_get()),
  AUR_CTR_LOAD(AIOUSBJNI.AUR_CTR_LOAD_get()),
  AUR_CTR_MODELOAD(AIOUSBJNI.AUR_CTR_MODELOAD_get()),
  AUR_CTR_SELGATE(AIOUSBJNI.AUR_CTR_SELGATE_get()),
  AUR_CTR_READALL(AIOUSBJNI.AUR_CTR_READALL_get()),
  AUR_CTR_READLATCHED(AIOUSBJNI.AUR_CTR_READLATCHED_get()),
  AUR_CTR_COS_BULK_GATE2(AIOUSBJNI.AUR_CTR_COS_BULK_GATE2_get()),
  AUR_CTR_PUR_FIRST(AIOUSBJNI.AUR_CTR_PUR_FIRST_get()),
  AUR_CTR_PUR_OFRQ(AIOUSBJNI.AUR_CTR_PUR_OFRQ_get()),
  AUR_CTR_COS_BULK_ABORT(AIOUSBJNI.AUR_CTR_COS_BULK_ABORT_get()),
  AUR_CTR_PUR_MFRQ(AIOUSBJNI.AUR_CTR_PUR_MFRQ_get()),
  AUR_CTR_PUR_EVCT(AIOUSBJNI.AUR_CTR_PUR_EVCT_get()),
  AUR_CTR_PUR_MPUL(AIOUSBJNI.AUR_CTR_PUR_MPUL_get()),
  AUR_WDG_STATUS(AIOUSBJNI.AUR_WDG_STATUS_get()),
  AUR_DIO_WDG16_DEPREC(AIOUSBJNI.AUR_DIO_WDG16_DEPREC_get()),
  AUR_READBACK_GLOBAL_STATE(AIOUSBJNI.AUR_READBACK_GLOBAL_STATE_get()),
  AUR_SAVE_GLOBAL_STATE(AIOUSBJNI.AUR_SAVE_GLOBAL_STATE_get()),
  AUR_GEN_CLEAR_FIFO_NEXT(AIOUSBJNI.AUR_GEN_CLEAR_FIFO_NEXT_get()),
  AUR_GEN_CLEAR_FIFO(AIOUSBJNI.AUR_GEN_CLEAR_FIFO_get()),
  AUR_GEN_CLEAR_FIFO_WAIT(AIOUSBJNI.AUR_GEN_CLEAR_FIFO_WAIT_get()),
  AUR_GEN_ABORT_AND_CLEAR(AIOUSBJNI.AUR_GEN_ABORT_AND_CLEAR_get()),
  AUR_WDG(AIOUSBJNI.AUR_WDG_get()),
  AUR_OFFLINE_READWRITE(AIOUSBJNI.AUR_OFFLINE_READWRITE_get()),
  AUR_SELF_TEST_1(AIOUSBJNI.AUR_SELF_TEST_1_get()),
  AUR_EEPROM_READ(AIOUSBJNI.AUR_EEPROM_READ_get()),
  AUR_EEPROM_WRITE(AIOUSBJNI.AUR_EEPROM_WRITE_get()),
  AUR_DAC_CONTROL(AIOUSBJNI.AUR_DAC_CONTROL_get()),
  AUR_DAC_DATAPTR(AIOUSBJNI.AUR_DAC_DATAPTR_get()),
  AUR_DAC_DIVISOR(AIOUSBJNI.AUR_DAC_DIVISOR_get()),
  AUR_DAC_IMMEDIATE(AIOUSBJNI.AUR_DAC_IMMEDIATE_get()),
  AUR_GEN_STREAM_STATUS(AIOUSBJNI.AUR_GEN_STREAM_STATUS_get()),
  AUR_FLASH_READWRITE(AIOUSBJNI.AUR_FLASH_READWRITE_get()),
  AUR_DAC_RANGE(AIOUSBJNI.AUR_DAC_RANGE_get()),
  AUR_PROBE_CALFEATURE(AIOUSBJNI.AUR_PROBE_CALFEATURE_get()),
  AUR_LOAD_BULK_CALIBRATION_BLOCK(AIOUSBJNI.AUR_LOAD_BULK_CALIBRATION_BLOCK_get()),
  AUR_DIO_STREAM_OPEN_OUTPUT(AIOUSBJNI.AUR_DIO_STREAM_OPEN_OUTPUT_get()),
  AUR_START_ACQUIRING_BLOCK(AIOUSBJNI.AUR_START_ACQUIRING_BLOCK_get()),
  AUR_DIO_STREAM_OPEN_INPUT(AIOUSBJNI.AUR_DIO_STREAM_OPEN_INPUT_get()),
  AUR_DIO_SETCLOCKS(AIOUSBJNI.AUR_DIO_SETCLOCKS_get()),
  AUR_ADC_SET_CONFIG(AIOUSBJNI.AUR_ADC_SET_CONFIG_get()),
  AUR_ADC_IMMEDIATE(AIOUSBJNI.AUR_ADC_IMMEDIATE_get()),
  AUR_DIO_SPI_WRITE(AIOUSBJNI.AUR_DIO_SPI_WRITE_get()),
  AUR_DIO_SPI_READ(AIOUSBJNI.AUR_DIO_SPI_READ_get()),
  AUR_SET_CUSTOM_CLOCKS(AIOUSBJNI.AUR_SET_CUSTOM_CLOCKS_get()),
  AUR_ADC_GET_CONFIG(AIOUSBJNI.AUR_ADC_GET_CONFIG_get()),
  AUR_DEBUG_DEBUG(AIOUSBJNI.AUR_DEBUG_DEBUG_get()),
  AUR_DEBUG_FLASH_1TO1(AIOUSBJNI.AUR_DEBUG_FLASH_1TO1_get()),
  AUR_DEBUG_FLASH_ERASE(AIOUSBJNI.AUR_DEBUG_FLASH_ERASE_get()),
  CUR_RAM_READ(AIOUSBJNI.CUR_RAM_READ_get()),
  CYPRESS_GET_DESC(AIOUSBJNI.CYPRESS_GET_DESC_get()),
  /**
   * This constant uses the no-argument constructor, so its code is one more than the previous
   * constant's: if CYPRESS_GET_DESC receives N, this one receives N+1 through SwigNext.next.
   */
  VENDOR_REQUEST_end;

  public final int swigValue() {
    return swigValue;
  }

  /**
   * Tries the constant at array position swigValue first, then scans in declaration order. Where
   * codes repeat, the scan returns the earliest match, but the first check may return a later
   * constant whose position equals the code. A code that no constant holds throws
   * IllegalArgumentException.
   */
  public static VENDOR_REQUEST swigToEnum(int swigValue) {
    VENDOR_REQUEST[] swigValues = VENDOR_REQUEST.class.getEnumConstants();
    // The bounds checks come before indexing, so a negative or oversized code skips straight to
    // the scan instead of throwing ArrayIndexOutOfBoundsException.
    if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
      return swigValues[swigValue];
    for (VENDOR_REQUEST swigEnum : swigValues)
      if (swigEnum.swigValue == swigValue)
        return swigEnum;
    throw new IllegalArgumentException("No enum " + VENDOR_REQUEST.class + " with value " + swigValue);
  }

  @SuppressWarnings("unused")
  private VENDOR_REQUEST() {
    // Takes the current counter as this constant's code and then advances it, so consecutive
    // argument-less constants get consecutive codes.
    this.swigValue = SwigNext.next++;
  }

  @SuppressWarnings("unused")
  private VENDOR_REQUEST(int swigValue) {
    this.swigValue = swigValue;
    // Leaves the counter one past this code so that a following argument-less constant continues
    // the sequence from here.
    SwigNext.next = swigValue+1;
  }

  @SuppressWarnings("unused")
  private VENDOR_REQUEST(VENDOR_REQUEST swigEnum) {
    // Copies the code of an existing constant and moves the counter on in the same way as the int
    // constructor.
    this.swigValue = swigEnum.swigValue;
    SwigNext.next = this.swigValue+1;
  }

  private final int swigValue;

  /**
   * The counter sits in a nested class because Java does not let enum constructors read or write
   * the enum's own non-constant static fields.
   */
  private static class SwigNext {
    private static int next = 0;
  }
}
