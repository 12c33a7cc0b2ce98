package org.galvirio.sal.cccamera.event;

import org.galvirio.sal.camera.CameraEvent;

/** Stand-in for a generated SAL class: the settings of comcam-daq-monitor's category Store_Limits (CCCamera). */
public class Comcam_daq_monitor_Store_LimitsConfigurationEvent extends CameraEvent {

    private String version;
    private double store_minimumFree;

    public String getVersion() {
        return version;
    }

    public double getStore_minimumFree() {
        return store_minimumFree;
    }
}
