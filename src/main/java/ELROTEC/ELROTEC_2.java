package ELROTEC;

/**
 * The library's module functions, each forwarding to the native layer.
 */
public class ELROTEC_2 {

  public static long ELROTEC_Init() {
    return AIOUSBJNI.ELROTEC_Init();
  }

  public static long ELROTEC_ListDevices() {
    return AIOUSBJNI.ELROTEC_ListDevices();
  }

  /** Returns null when there is no device at that index. */
  public static AIODeviceInfo AIODeviceInfoGet(int deviceIndex) {
    long cPtr = AIOUSBJNI.AIODeviceInfoGet(deviceIndex);
    return (cPtr == 0) ? null : new AIODeviceInfo(cPtr, false);
  }

  public static long DIO_ReadAllToDIOBuf(long deviceIndex, DIOBuf buf) {
    return AIOUSBJNI.DIO_ReadAllToDIOBuf(deviceIndex, DIOBuf.getCPtr(buf));
  }

  /**
   * Writes the buffer to the card. outMask has one character per 8-line port, '1' for a port
   * that drives its lines and '0' for an input port.
   */
  public static long DIO_ConfigureWithDIOBuf(long deviceIndex, short tristate, String outMask, DIOBuf buf) {
    return AIOUSBJNI.DIO_ConfigureWithDIOBuf(deviceIndex, tristate, outMask, DIOBuf.getCPtr(buf));
  }
}
