package org.galvirio.sal.camera;

import org.galvirio.sal.SALEvent;

/** Stand-in for SAL: the base of the camera CSCs' event classes. */
public abstract class CameraEvent extends SALEvent {
}
