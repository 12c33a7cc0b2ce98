package org.galvirio.sal.cccamera;

import java.util.Properties;

import org.galvirio.sal.SAL;
import org.galvirio.sal.camera.CameraCommand;
import org.galvirio.sal.camera.CameraEvent;
import org.galvirio.sal.camera.CameraTelemetry;

/** Stand-in for SAL: the manager of the CCCamera CSC. */
public class CCCamera {

    public static SAL<CameraCommand, CameraEvent, CameraTelemetry> create(Properties properties) {
        return new SAL<>("CCCamera", properties);
    }
}
