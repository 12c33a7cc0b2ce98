/*
 * Builds the SAL managers and shared connection properties that a watcher bridge needs, choosing
 * the camera-specific variant from the configured device. The device is set either by init, which
 * reads it from the alert dispatcher found at the top of the lookup tree, or directly by
 * createDefaultConfig. Properties are filled on first use and then reused, so the manager from
 * getSALManager and the watcher manager from getSALEventListeners report the same agent name and
 * UUID. Every device-dependent method throws UnsupportedOperationException for a camera other than
 * the three handled cases.
 */
package org.galvirio.ccs.subsystem.alertdispatcher.watcher;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import org.galvirio.ccs.camera.Camera;
import org.galvirio.ccs.commons.annotations.LookupField;
import org.galvirio.ccs.framework.HasLifecycle;
import org.galvirio.ccs.subsystem.alertdispatcher.AlertDispatcherSubsystem;
import org.galvirio.ccs.subsystem.ocsbridge.BridgeConfig;
import org.galvirio.sal.SAL;
import org.galvirio.sal.SALCommand;
import org.galvirio.sal.SALEvent;
import org.galvirio.sal.SALTelemetry;
import org.galvirio.sal.atcamera.ATCamera;
import org.galvirio.sal.camera.CameraCommand;
import org.galvirio.sal.camera.CameraEvent;
import org.galvirio.sal.camera.CameraTelemetry;
import org.galvirio.sal.camera.SALCamera;
import org.galvirio.sal.cccamera.CCCamera;
import org.galvirio.sal.watcher.SALMain;

/**
 * Configuration for the LSST watcher connection.
 */
public class WatcherBridgeConfig implements BridgeConfig, HasLifecycle {

    @LookupField(strategy = LookupField.Strategy.TOP)
    private AlertDispatcherSubsystem alertDispatcher;
    /**
     * Filled once by createSALProperties and then shared by every manager this config creates.
     */
    private final Properties salProperties = new Properties();
    private Camera device;

    @Override
    public void init() {
        // Needs alertDispatcher to have been injected by the lookup before init runs; configs made
        // by createDefaultConfig skip this.
        device = alertDispatcher.getCamera();
    }

    public Camera getDevice() {
        return device;
    }

    private Properties createSALProperties() {
        // The emptiness check makes the fill happen once, so the random UUID is generated only on
        // the first call and stays the same for later managers.
        if (salProperties.isEmpty()) {
            salProperties.put("AGENT_NAME", getAgentName());
            salProperties.put("CAMERA_CSC", getCameraCSC());
            salProperties.put("AGENT_TYPE", "CCS");
            salProperties.put("AGENT_UUID", UUID.randomUUID().toString());
        }
        return salProperties;
    }

    @Override
    public SAL<CameraCommand, CameraEvent, CameraTelemetry> getSALManager() {
        // Each call builds a new manager, though all of them share the same property object.
        return createSALManager(device, createSALProperties());
    }

    /**
     * Static so a manager can be built for any device and property set without a config instance;
     * the three cases must stay in step with getCameraCSC and getAgentName.
     */
    static SAL<CameraCommand, CameraEvent, CameraTelemetry> createSALManager(Camera device, Properties properties) {
        SAL sal;
        switch (device) {
            case MAIN_CAMERA:
                sal = SALCamera.create(properties);
                break;
            case AUXTEL:
                sal = ATCamera.create(properties);
                break;
            case COMCAM:
                sal = CCCamera.create(properties);
                break;
            default:
                throw new UnsupportedOperationException("Device not yet supported: " + device);
        }
        return sal;
    }

    /**
     * Gives the CAMERA_CSC property value; for example, AUXTEL yields "ATCamera".
     */
    String getCameraCSC() {
        String s;
        switch (device) {
            case MAIN_CAMERA:
                s = "MTCamera";
                break;
            case AUXTEL:
                s = "ATCamera";
                break;
            case COMCAM:
                s = "CCCamera";
                break;
            default:
                throw new UnsupportedOperationException("Device not yet supported: " + device);
        }
        return s;
    }

    /**
     * Gives the AGENT_NAME property value, one distinct name per supported device.
     */
    String getAgentName() {
        String s;
        switch (device) {
            case MAIN_CAMERA:
                s = "watcher-bridge";
                break;
            case AUXTEL:
                s = "ats-watcher-bridge";
                break;
            case COMCAM:
                s= "comcam-watcher-bridge";
                break;
                default:
                    throw new UnsupportedOperationException("Device not yet supported: " + device);
        }
        return s;
    }

    /**
     * Always the watcher SAL, whatever the device, but using the same properties as the camera
     * manager.
     */
    SAL<SALCommand, SALEvent, SALTelemetry> getWatcherManager() {
        return SALMain.create(createSALProperties());
    }

    @Override
    public Map<String, SAL<SALCommand, SALEvent, SALTelemetry>> getSALEventListeners() {
        Map<String, SAL<SALCommand, SALEvent, SALTelemetry>> eventListeners = new HashMap<>();
        /* register event handler
         */
        SAL<SALCommand, SALEvent, SALTelemetry> listener = getWatcherManager();
        // When the manager is null, the returned map is empty and no receiving thread is started
        // for it.
        if (listener != null) {
            // add to the list of event listeners
            eventListeners.put("SALWatcherEventReceiver", listener);
        }
        return eventListeners;
    }

    /**
     * Sets the device without going through init, so no alert dispatcher lookup is needed.
     */
    static WatcherBridgeConfig createDefaultConfig(Camera camera) {
        WatcherBridgeConfig config = new WatcherBridgeConfig();
        config.device = camera;
        return config;
    }
}
