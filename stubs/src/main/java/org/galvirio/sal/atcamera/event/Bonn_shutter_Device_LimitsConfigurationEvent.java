package org.galvirio.sal.atcamera.event;

import org.galvirio.sal.camera.CameraEvent;

/** Stand-in for a generated SAL class: the settings of bonn-shutter's category Device_Limits (ATCamera). */
public class Bonn_shutter_Device_LimitsConfigurationEvent extends CameraEvent {

    private String version;
    private double device_maxCurrent;
    private float device_minPosition;

    public String getVersion() {
        return version;
    }

    public double getDevice_maxCurrent() {
        return device_maxCurrent;
    }

    public float getDevice_minPosition() {
        return device_minPosition;
    }
}
