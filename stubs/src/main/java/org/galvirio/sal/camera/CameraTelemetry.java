package org.galvirio.sal.camera;

import org.galvirio.sal.SALTelemetry;

/** Stand-in for SAL: the base of the camera CSCs' telemetry classes. */
public abstract class CameraTelemetry extends SALTelemetry {
}
