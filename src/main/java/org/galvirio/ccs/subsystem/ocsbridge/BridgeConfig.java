package org.galvirio.ccs.subsystem.ocsbridge;

import java.util.Map;

import org.galvirio.sal.SAL;
import org.galvirio.sal.SALCommand;
import org.galvirio.sal.SALEvent;
import org.galvirio.sal.SALTelemetry;
import org.galvirio.sal.camera.CameraCommand;
import org.galvirio.sal.camera.CameraEvent;
import org.galvirio.sal.camera.CameraTelemetry;

/** How a bridge reaches SAL: the camera's own manager, and the managers whose events it reads. */
public interface BridgeConfig {

    SAL<CameraCommand, CameraEvent, CameraTelemetry> getSALManager();

    /** The managers to read events from, keyed by the name of the thread that reads each. */
    Map<String, SAL<SALCommand, SALEvent, SALTelemetry>> getSALEventListeners();
}
