package org.galvirio.sal.cccamera.event;

import org.galvirio.sal.camera.CameraEvent;

/** Stand-in for a generated SAL class: the settings of comcam-daq-monitor's category DAQ_General (CCCamera). */
public class Comcam_daq_monitor_DAQ_GeneralConfigurationEvent extends CameraEvent {

    private String version;
    private int daq_timeout;

    public String getVersion() {
        return version;
    }

    public int getDaq_timeout() {
        return daq_timeout;
    }
}
