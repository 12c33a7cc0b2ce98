package org.galvirio.sal.cccamera.event;

import org.galvirio.sal.camera.CameraEvent;

/** Stand-in for a generated SAL class: the settings of comcam-daq-monitor's category PeriodicTasks_timers (CCCamera). */
public class Comcam_daq_monitor_PeriodicTasks_timersConfigurationEvent extends CameraEvent {

    private String version;
    private long periodicTasks_publishPeriod;

    public String getVersion() {
        return version;
    }

    public long getPeriodicTasks_publishPeriod() {
        return periodicTasks_publishPeriod;
    }
}
