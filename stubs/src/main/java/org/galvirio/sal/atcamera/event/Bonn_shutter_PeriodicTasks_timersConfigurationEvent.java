package org.galvirio.sal.atcamera.event;

import org.galvirio.sal.camera.CameraEvent;

/** Stand-in for a generated SAL class: the settings of bonn-shutter's category PeriodicTasks_timers (ATCamera). */
public class Bonn_shutter_PeriodicTasks_timersConfigurationEvent extends CameraEvent {

    private String version;
    private long periodicTasks_monitor_update_taskPeriodMillis;

    public String getVersion() {
        return version;
    }

    public long getPeriodicTasks_monitor_update_taskPeriodMillis() {
        return periodicTasks_monitor_update_taskPeriodMillis;
    }
}
