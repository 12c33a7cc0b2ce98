package org.galvirio.ccs.subsystem.imagehandling;

import org.galvirio.ccs.services.alert.AlertService;
import org.galvirio.ccs.utilities.ccd.FocalPlane;

/** The side of image handling that an agent runs for the rafts of its focal plane. */
public class ImageHandlingClient {

    private final FocalPlane focalPlane;

    public ImageHandlingClient(FocalPlane focalPlane) {
        this.focalPlane = focalPlane;
    }

    /** Registers the alerts image handling raises with the agent's alert service. */
    public void registerAlerts(AlertService alertService) {
        alertService.registerAlert(PostImageFileHandling.MISSING_HEADERS);
    }
}
