package org.galvirio.sal.camera.event;

import org.galvirio.sal.camera.CameraEvent;

/** Stand-in for SAL: the camera CSC is alive. */
public class HeartbeatEvent extends CameraEvent {
}
