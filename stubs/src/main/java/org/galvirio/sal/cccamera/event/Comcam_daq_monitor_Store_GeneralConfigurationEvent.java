package org.galvirio.sal.cccamera.event;

import org.galvirio.sal.camera.CameraEvent;

/** Stand-in for a generated SAL class: the settings of comcam-daq-monitor's category Store_General (CCCamera). */
public class Comcam_daq_monitor_Store_GeneralConfigurationEvent extends CameraEvent {

    private String version;
    private boolean store_purge;

    public String getVersion() {
        return version;
    }

    public boolean getStore_purge() {
        return store_purge;
    }
}
