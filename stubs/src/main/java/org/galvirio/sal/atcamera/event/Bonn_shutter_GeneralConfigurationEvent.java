package org.galvirio.sal.atcamera.event;

import org.galvirio.sal.camera.CameraEvent;

/** Stand-in for a generated SAL class: the settings of bonn-shutter's category General (ATCamera). */
public class Bonn_shutter_GeneralConfigurationEvent extends CameraEvent {

    private String version;
    private boolean simulation;

    public String getVersion() {
        return version;
    }

    public boolean getSimulation() {
        return simulation;
    }
}
