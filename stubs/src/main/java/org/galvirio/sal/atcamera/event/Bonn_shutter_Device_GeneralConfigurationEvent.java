package org.galvirio.sal.atcamera.event;

import org.galvirio.sal.camera.CameraEvent;

/** Stand-in for a generated SAL class: the settings of bonn-shutter's category Device_General (ATCamera). */
public class Bonn_shutter_Device_GeneralConfigurationEvent extends CameraEvent {

    private String version;
    private double device_openTime;

    public String getVersion() {
        return version;
    }

    public double getDevice_openTime() {
        return device_openTime;
    }
}
