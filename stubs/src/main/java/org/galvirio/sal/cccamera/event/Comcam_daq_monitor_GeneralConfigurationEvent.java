package org.galvirio.sal.cccamera.event;

import org.galvirio.sal.camera.CameraEvent;

/** Stand-in for a generated SAL class: the settings of comcam-daq-monitor's category General (CCCamera). */
public class Comcam_daq_monitor_GeneralConfigurationEvent extends CameraEvent {

    private String version;
    private String fileFormat;

    public String getVersion() {
        return version;
    }

    public String getFileFormat() {
        return fileFormat;
    }
}
