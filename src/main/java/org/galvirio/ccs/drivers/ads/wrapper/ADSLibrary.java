package org.galvirio.ccs.drivers.ads.wrapper;

import com.sun.jna.Library;

/**
 * The native ADS library (AdsJNA), loaded through JNA. Each call returns an ADS status code, 0
 * meaning success, except where noted.
 */
public interface ADSLibrary extends Library {

    /** Routes the library's log messages to the given callback (null to stop). */
    void setExternalLogger(LogCallback logger);

    long AdsAddRoute(AmsNetId ams, String ip);

    void AdsDelRoute(AmsNetId ams);

    /** Returns the new local port, 0 on failure. */
    long AdsPortOpenEx();

    long AdsPortCloseEx(long port);

    long AdsGetLocalAddressEx(long port, AmsAddr pAddr);

    void AdsSetLocalAddress(AmsNetId ams);

    long AdsSyncReadReqEx2(long port, AmsAddr pAddr, int indexGroup, int indexOffset,
                           int readLength, byte[] readData, int[] bytesRead);

    long AdsSyncReadWriteReqEx2(long port, AmsAddr pAddr, int indexGroup, int indexOffset,
                                int readLength, byte[] readData, int writeLength, byte[] writeData,
                                int[] bytesRead);

    long AdsSyncWriteReqEx(long port, AmsAddr pAddr, int indexGroup, int indexOffset,
                           int bufferLength, byte[] buffer);

    long AdsSyncReadStateReqEx(long port, AmsAddr pAddr, short[] adsState, short[] devState);

    long AdsSyncReadDeviceInfoReqEx(long port, AmsAddr pAddr, String devName, AdsVersion version);

    long AdsSyncWriteControlReqEx(long port, AmsAddr pAddr, short adsState, short devState,
                                  int bufferLength, byte[] buffer);

    long AdsSyncAddDeviceNotificationReqEx(long port, AmsAddr pAddr, int indexGroup, int indexOffset,
                                           AdsNotificationAttrib pAttrib, PAdsNotificationFuncEx pFunc,
                                           int hUser, int[] pNotification);

    long AdsSyncDelDeviceNotificationReqEx(long port, AmsAddr pAddr, int hNotification);

    long AdsSyncGetTimeoutEx(long port, int[] timeout);

    long AdsSyncSetTimeoutEx(long port, int timeout);
}
