package org.galvirio.sal.atcamera.event;

import org.galvirio.sal.camera.CameraEvent;

/** Stand-in for a generated SAL class: the settings of bonn-shutter's category PeriodicTasks_General (ATCamera). */
public class Bonn_shutter_PeriodicTasks_GeneralConfigurationEvent extends CameraEvent {

    private String version;
    private double periodicTasks_checkPeriod;

    public String getVersion() {
        return version;
    }

    public double getPeriodicTasks_checkPeriod() {
        return periodicTasks_checkPeriod;
    }
}
