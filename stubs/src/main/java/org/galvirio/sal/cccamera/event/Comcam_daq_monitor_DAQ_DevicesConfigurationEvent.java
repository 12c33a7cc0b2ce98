package org.galvirio.sal.cccamera.event;

import org.galvirio.sal.camera.CameraEvent;

/** Stand-in for a generated SAL class: the settings of comcam-daq-monitor's category DAQ_Devices (CCCamera). */
public class Comcam_daq_monitor_DAQ_DevicesConfigurationEvent extends CameraEvent {

    private String version;
    private String daq_partition;

    public String getVersion() {
        return version;
    }

    public String getDaq_partition() {
        return daq_partition;
    }
}
