package org.galvirio.sal.atcamera.event;

import org.galvirio.sal.camera.CameraEvent;

/** Stand-in for a generated SAL class: the settings of bonn-shutter's category Device_Devices (ATCamera). */
public class Bonn_shutter_Device_DevicesConfigurationEvent extends CameraEvent {

    private String version;
    private String device_serialPort;
    private int device_baudRate;

    public String getVersion() {
        return version;
    }

    public String getDevice_serialPort() {
        return device_serialPort;
    }

    public int getDevice_baudRate() {
        return device_baudRate;
    }
}
