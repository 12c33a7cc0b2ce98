// Stand-in for the native layer of the ELROTEC data-acquisition library (the JNI side of its
// SWIG binding): the library and its USB cards can't be had here. It holds one USB-DIO-96 card
// at device index 0 with 96 digital lines; what is written to output ports reads back, and the
// constant tables are numbered in declaration order. Memory the binding allocates (DIO buffers,
// unsigned-short arrays, device info) lives in maps keyed by a fake native pointer.
package ELROTEC;

import java.util.HashMap;
import java.util.Map;

public class AIOUSBJNI {

  private static final int NUM_LINES = 96;
  private static final int NUM_PORTS = 12;
  private static final int[] cardLines = new int[NUM_LINES];
  private static final Map<Long, Object> memory = new HashMap<>();
  private static long nextPtr = 0x1000;
  private static boolean initialized;

  private static synchronized long alloc(Object obj) {
    long ptr = nextPtr;
    nextPtr += 0x100;
    memory.put(ptr, obj);
    return ptr;
  }

  /**
   * A pointer not in the map, such as one already deleted, throws IllegalArgumentException here.
   * SWIG-generated JNI code instead casts the jlong straight to a C pointer without any such
   * check.
   */
  private static synchronized Object at(long ptr) {
    Object obj = memory.get(ptr);
    if (obj == null) {
      throw new IllegalArgumentException("Invalid native pointer " + ptr);
    }
    return obj;
  }

  private static final class UShortArray {
    int[] el;
    int size;
  }

  // Library and devices.
  public static synchronized long ELROTEC_Init() {
    initialized = true;
    return 0;
  }

  public static synchronized long ELROTEC_ListDevices() {
    return initialized ? ResultCode.ELROTEC_SUCCESS.swigValue() : ResultCode.ELROTEC_ERROR_NOT_INIT.swigValue();
  }

  public static long AIODeviceInfoGet(int deviceIndex) {
    return deviceIndex == 0 && initialized ? alloc("USB-DIO-96") : 0;
  }

  public static String AIODeviceInfo_Name_get(long cPtr) {
    return (String) at(cPtr);
  }

  // DIO buffers: one int (0 or 1) per line.
  public static long new_DIOBuf(String bits) {
    int[] lines = new int[bits.length()];
    for (int j = 0; j < lines.length; j++) {
      lines[j] = bits.charAt(j) == '1' ? 1 : 0;
    }
    return alloc(lines);
  }

  public static synchronized void delete_DIOBuf(long cPtr) {
    memory.remove(cPtr);
  }

  public static void DIOBuf_set(long cPtr, int index, short value) {
    ((int[]) at(cPtr))[index] = value != 0 ? 1 : 0;
  }

  public static int DIOBuf_get(long cPtr, int index) {
    return ((int[]) at(cPtr))[index];
  }

  public static synchronized long DIO_ReadAllToDIOBuf(long deviceIndex, long bufPtr) {
    if (deviceIndex != 0 || !initialized) {
      return ResultCode.ELROTEC_ERROR_INVALID_INDEX.swigValue();
    }
    int[] lines = (int[]) at(bufPtr);
    System.arraycopy(cardLines, 0, lines, 0, Math.min(lines.length, NUM_LINES));
    return ResultCode.ELROTEC_SUCCESS.swigValue();
  }

  /** Drives the lines of the ports whose mask character is '1' from the buffer. */
  public static synchronized long DIO_ConfigureWithDIOBuf(long deviceIndex, short tristate, String outMask, long bufPtr) {
    if (deviceIndex != 0 || !initialized) {
      return ResultCode.ELROTEC_ERROR_INVALID_INDEX.swigValue();
    }
    int[] lines = (int[]) at(bufPtr);
    for (int port = 0; port < NUM_PORTS && port < outMask.length(); port++) {
      if (outMask.charAt(port) == '1' && tristate == 0) {
        for (int j = 8 * port; j < 8 * port + 8 && j < lines.length; j++) {
          cardLines[j] = lines[j];
        }
      }
    }
    return ResultCode.ELROTEC_SUCCESS.swigValue();
  }

  // Unsigned-short arrays.
  public static long new_ushortarray(long nelements) {
    UShortArray arr = new UShortArray();
    arr.el = new int[(int) nelements];
    arr.size = (int) nelements;
    return alloc(arr);
  }

  public static synchronized void delete_ushortarray(long cPtr) {
    memory.remove(cPtr);
  }

  public static void ushortarray_el_set(long cPtr, ushortarray self, long value) {
    ((UShortArray) at(cPtr)).el = ((UShortArray) at(value)).el;
  }

  public static long ushortarray_el_get(long cPtr, ushortarray self) {
    return cPtr;
  }

  public static void ushortarray__size_set(long cPtr, ushortarray self, int value) {
    ((UShortArray) at(cPtr)).size = value;
  }

  public static int ushortarray__size_get(long cPtr, ushortarray self) {
    return ((UShortArray) at(cPtr)).size;
  }

  public static int ushortarray_get(long cPtr, ushortarray self, int index) {
    return ((UShortArray) at(cPtr)).el[index];
  }

  public static void ushortarray_set(long cPtr, ushortarray self, int index, int value) {
    ((UShortArray) at(cPtr)).el[index] = value & 0xffff;
  }

  public static String ushortarray_toString(long cPtr, ushortarray self) {
    UShortArray arr = (UShortArray) at(cPtr);
    StringBuilder sb = new StringBuilder("[");
    for (int j = 0; j < arr.size; j++) {
      sb.append(j == 0 ? "" : ",").append(arr.el[j]);
    }
    return sb.append(']').toString();
  }

  public static long ushortarray_cast(long cPtr, ushortarray self) {
    return cPtr;
  }

  public static long ushortarray_frompointer(long cPtr) {
    return memory.containsKey(cPtr) ? cPtr : 0;
  }

  // Constant tables.
  // ProductIDS: the begin marker, then its constants numbered in order.
  public static int ProductIDS_begin_get() { return 0; }
  public static int ACCES_VENDOR_ID_get() { return 1; }
  public static int USB_DA12_8A_REV_A_get() { return 2; }
  public static int USB_DA12_8A_get() { return 3; }
  public static int USB_DA12_8E_get() { return 4; }
  public static int USB_DIO_32_get() { return 5; }
  public static int USB_DIO_32I_get() { return 6; }
  public static int USB_DIO_24_get() { return 7; }
  public static int USB_DIO_48_get() { return 8; }
  public static int USB_DIO_96_get() { return 9; }
  public static int USB_DIO24_CTR6_get() { return 10; }
  public static int USB_DI16A_REV_A1_get() { return 11; }
  public static int USB_DO16A_REV_A1_get() { return 12; }
  public static int USB_DI16A_REV_A2_get() { return 13; }
  public static int USB_DIO_16H_get() { return 14; }
  public static int USB_DI16A_get() { return 15; }
  public static int USB_DO16A_get() { return 16; }
  public static int USB_DIO_16A_get() { return 17; }
  public static int USB_IIRO_16_get() { return 18; }
  public static int USB_II_16_get() { return 19; }
  public static int USB_RO_16_get() { return 20; }
  public static int USB_IIRO_8_get() { return 21; }
  public static int USB_II_8_get() { return 22; }
  public static int USB_IIRO_4_get() { return 23; }
  public static int USB_IDIO_16_get() { return 24; }
  public static int USB_II_16_OLD_get() { return 25; }
  public static int USB_IDO_16_get() { return 26; }
  public static int USB_IDIO_8_get() { return 27; }
  public static int USB_II_8_OLD_get() { return 28; }
  public static int USB_IDIO_4_get() { return 29; }
  public static int USB_CTR_15_get() { return 30; }
  public static int USB_IIRO4_2SM_get() { return 31; }
  public static int USB_IIRO4_COM_get() { return 32; }
  public static int USB_DIO16RO8_get() { return 33; }
  public static int USB_DIO48DO24_get() { return 34; }
  public static int USB_DIO24DO12_get() { return 35; }
  public static int USB_DO24_get() { return 36; }
  public static int PICO_DIO16RO8_get() { return 37; }
  public static int USBP_II8IDO4A_get() { return 38; }
  public static int USB_AI16_16A_get() { return 39; }
  public static int USB_AI16_16E_get() { return 40; }
  public static int USB_AI12_16A_get() { return 41; }
  public static int USB_AI12_16_get() { return 42; }
  public static int USB_AI12_16E_get() { return 43; }
  public static int USB_AI16_64MA_get() { return 44; }
  public static int USB_AI16_64ME_get() { return 45; }
  public static int USB_AI12_64MA_get() { return 46; }
  public static int USB_AI12_64M_get() { return 47; }
  public static int USB_AI12_64ME_get() { return 48; }
  public static int USB_AI16_32A_get() { return 49; }
  public static int USB_AI16_32E_get() { return 50; }
  public static int USB_AI12_32A_get() { return 51; }
  public static int USB_AI12_32_get() { return 52; }
  public static int USB_AI12_32E_get() { return 53; }
  public static int USB_AI16_64A_get() { return 54; }
  public static int USB_AI16_64E_get() { return 55; }
  public static int USB_AI12_64A_get() { return 56; }
  public static int USB_AI12_64_get() { return 57; }
  public static int USB_AI12_64E_get() { return 58; }
  public static int USB_AI16_96A_get() { return 59; }
  public static int USB_AI16_96E_get() { return 60; }
  public static int USB_AI12_96A_get() { return 61; }
  public static int USB_AI12_96_get() { return 62; }
  public static int USB_AI12_96E_get() { return 63; }
  public static int USB_AI16_128A_get() { return 64; }
  public static int USB_AI16_128E_get() { return 65; }
  public static int USB_AI12_128A_get() { return 66; }
  public static int USB_AI12_128_get() { return 67; }
  public static int USB_AI12_128E_get() { return 68; }
  public static int USB_AI16_16F_get() { return 69; }
  public static int USB_AO_ARB1_get() { return 70; }
  public static int USB_AO16_16A_get() { return 71; }
  public static int USB_AO16_16_get() { return 72; }
  public static int USB_AO16_12A_get() { return 73; }
  public static int USB_AO16_12_get() { return 74; }
  public static int USB_AO16_8A_get() { return 75; }
  public static int USB_AO16_8_get() { return 76; }
  public static int USB_AO16_4A_get() { return 77; }
  public static int USB_AO16_4_get() { return 78; }
  public static int USB_AO12_16A_get() { return 79; }
  public static int USB_AO12_16_get() { return 80; }
  public static int USB_AO12_12A_get() { return 81; }
  public static int USB_AO12_12_get() { return 82; }
  public static int USB_AO12_8A_get() { return 83; }
  public static int USB_AO12_8_get() { return 84; }
  public static int USB_AO12_4A_get() { return 85; }
  public static int USB_AO12_4_get() { return 86; }
  public static int USB_AIO16_16A_get() { return 87; }
  public static int USB_AIO16_16E_get() { return 88; }
  public static int USB_AIO12_16A_get() { return 89; }
  public static int USB_AIO12_16_get() { return 90; }
  public static int USB_AIO12_16E_get() { return 91; }
  public static int USB_AIO16_64MA_get() { return 92; }
  public static int USB_AIO16_64ME_get() { return 93; }
  public static int USB_AIO12_64MA_get() { return 94; }
  public static int USB_AIO12_64M_get() { return 95; }
  public static int USB_AIO12_64ME_get() { return 96; }
  public static int USB_AIO16_32A_get() { return 97; }
  public static int USB_AIO16_32E_get() { return 98; }
  public static int USB_AIO12_32A_get() { return 99; }
  public static int USB_AIO12_32_get() { return 100; }
  public static int USB_AIO12_32E_get() { return 101; }
  public static int USB_AIO16_64A_get() { return 102; }
  public static int USB_AIO16_64E_get() { return 103; }
  public static int USB_AIO12_64A_get() { return 104; }
  public static int USB_AIO12_64_get() { return 105; }
  public static int USB_AIO12_64E_get() { return 106; }
  public static int USB_AIO16_96A_get() { return 107; }
  public static int USB_AIO16_96E_get() { return 108; }
  public static int USB_AIO12_96A_get() { return 109; }
  public static int USB_AIO12_96_get() { return 110; }
  public static int USB_AIO12_96E_get() { return 111; }
  public static int USB_AIO16_128A_get() { return 112; }
  public static int USB_AIO16_128E_get() { return 113; }
  public static int USB_AIO12_128A_get() { return 114; }
  public static int USB_AIO12_128_get() { return 115; }
  public static int USB_AIO12_128E_get() { return 116; }
  public static int USB_AIO16_16F_get() { return 117; }
  // THREAD_STATUS: the begin marker, then its constants numbered in order.
  public static int THREAD_STATUS_begin_get() { return 0; }
  public static int INVALID_OBJECT_get() { return 1; }
  public static int NOT_STARTED_get() { return 2; }
  public static int RUNNING_get() { return 3; }
  public static int WITH_DATA_get() { return 4; }
  public static int TERMINATED_get() { return 5; }
  public static int RUNNING_OR_WITH_DATA_get() { return 6; }
  public static int JOINED_get() { return 7; }
  public static int TERMINATED_OVERRUN_get() { return 8; }
  public static int TERMINATING_get() { return 9; }
  // VENDOR_REQUEST: the begin marker, then its constants numbered in order.
  public static int VENDOR_REQUEST_begin_get() { return 0; }
  public static int AUR_DIO_WRITE_get() { return 1; }
  public static int AUR_DIO_READ_get() { return 2; }
  public static int AUR_DIO_CONFIG_get() { return 3; }
  public static int AUR_DIO_CONFIG_QUERY_get() { return 4; }
  public static int AUR_CTR_READ_get() { return 5; }
  public static int AUR_CTR_MODE_get() { return 6; }
  public static int AUR_CTR_LOAD_get() { return 7; }
  public static int AUR_CTR_MODELOAD_get() { return 8; }
  public static int AUR_CTR_SELGATE_get() { return 9; }
  public static int AUR_CTR_READALL_get() { return 10; }
  public static int AUR_CTR_READLATCHED_get() { return 11; }
  public static int AUR_CTR_COS_BULK_GATE2_get() { return 12; }
  public static int AUR_CTR_PUR_FIRST_get() { return 13; }
  public static int AUR_CTR_PUR_OFRQ_get() { return 14; }
  public static int AUR_CTR_COS_BULK_ABORT_get() { return 15; }
  public static int AUR_CTR_PUR_MFRQ_get() { return 16; }
  public static int AUR_CTR_PUR_EVCT_get() { return 17; }
  public static int AUR_CTR_PUR_MPUL_get() { return 18; }
  public static int AUR_WDG_STATUS_get() { return 19; }
  public static int AUR_DIO_WDG16_DEPREC_get() { return 20; }
  public static int AUR_READBACK_GLOBAL_STATE_get() { return 21; }
  public static int AUR_SAVE_GLOBAL_STATE_get() { return 22; }
  public static int AUR_GEN_CLEAR_FIFO_NEXT_get() { return 23; }
  public static int AUR_GEN_CLEAR_FIFO_get() { return 24; }
  public static int AUR_GEN_CLEAR_FIFO_WAIT_get() { return 25; }
  public static int AUR_GEN_ABORT_AND_CLEAR_get() { return 26; }
  public static int AUR_WDG_get() { return 27; }
  public static int AUR_OFFLINE_READWRITE_get() { return 28; }
  public static int AUR_SELF_TEST_1_get() { return 29; }
  public static int AUR_EEPROM_READ_get() { return 30; }
  public static int AUR_EEPROM_WRITE_get() { return 31; }
  public static int AUR_DAC_CONTROL_get() { return 32; }
  public static int AUR_DAC_DATAPTR_get() { return 33; }
  public static int AUR_DAC_DIVISOR_get() { return 34; }
  public static int AUR_DAC_IMMEDIATE_get() { return 35; }
  public static int AUR_GEN_STREAM_STATUS_get() { return 36; }
  public static int AUR_FLASH_READWRITE_get() { return 37; }
  public static int AUR_DAC_RANGE_get() { return 38; }
  public static int AUR_PROBE_CALFEATURE_get() { return 39; }
  public static int AUR_LOAD_BULK_CALIBRATION_BLOCK_get() { return 40; }
  public static int AUR_DIO_STREAM_OPEN_OUTPUT_get() { return 41; }
  public static int AUR_START_ACQUIRING_BLOCK_get() { return 42; }
  public static int AUR_DIO_STREAM_OPEN_INPUT_get() { return 43; }
  public static int AUR_DIO_SETCLOCKS_get() { return 44; }
  public static int AUR_ADC_SET_CONFIG_get() { return 45; }
  public static int AUR_ADC_IMMEDIATE_get() { return 46; }
  public static int AUR_DIO_SPI_WRITE_get() { return 47; }
  public static int AUR_DIO_SPI_READ_get() { return 48; }
  public static int AUR_SET_CUSTOM_CLOCKS_get() { return 49; }
  public static int AUR_ADC_GET_CONFIG_get() { return 50; }
  public static int AUR_DEBUG_DEBUG_get() { return 51; }
  public static int AUR_DEBUG_FLASH_1TO1_get() { return 52; }
  public static int AUR_DEBUG_FLASH_ERASE_get() { return 53; }
  public static int CUR_RAM_READ_get() { return 54; }
  public static int CYPRESS_GET_DESC_get() { return 55; }
  // ResultCode: the begin marker, then its constants numbered in order.
  public static int ResultCode_begin_get() { return -1; }
  // USB_SPEED: the begin marker, then its constants numbered in order.
  public static int USB_SPEED_begin_get() { return 0; }
}
