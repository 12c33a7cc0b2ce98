package org.galvirio.sal.camera;

import org.galvirio.sal.SALCommand;

/** Stand-in for SAL: the base of the camera CSCs' command classes. */
public abstract class CameraCommand extends SALCommand {
}
