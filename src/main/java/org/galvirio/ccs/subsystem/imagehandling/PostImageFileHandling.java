package org.galvirio.ccs.subsystem.imagehandling;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import org.galvirio.ccs.bus.data.Alert;
import org.galvirio.ccs.bus.states.AlertState;
import org.galvirio.ccs.imagenaming.ImageName;
import org.galvirio.ccs.services.alert.AlertService;
import org.galvirio.ccs.subsystem.imagehandling.data.ImageHeaderKeywords;

/** What is done with an image's files once written: their headers are completed. */
public class PostImageFileHandling {

    static final Alert MISSING_HEADERS = new Alert("missingHeaders", "The header service data of an image are missing or bad");

    private final ImageHandlingConfig config;
    private final CommandExecutor commandExecutor;
    private final AlertService alertService;

    public PostImageFileHandling(ImageHandlingConfig config, CommandExecutor commandExecutor, AlertService alertService) {
        this.config = config;
        this.commandExecutor = commandExecutor;
        this.alertService = alertService;
    }

    /**
     * The header keywords of an image: those of the header service, then the agents' keywords.
     * When the header service gave none (null or empty) and the configuration says so, the alert
     * {@code missingHeaders} is raised at ALARM.
     */
    public Map<String, Serializable> mergeHeaderServiceData(ImageName imageName, Map<String, Serializable> headerServiceData, ImageHeaderKeywords keywords) {
        Map<String, Serializable> merged = new LinkedHashMap<>();
        if (headerServiceData == null || headerServiceData.isEmpty()) {
            if (config.raiseAlertOnMissingOrBadHeaderServiceData) {
                alertService.raiseAlert(MISSING_HEADERS, AlertState.ALARM, "No header service data for " + imageName);
            }
        } else {
            merged.putAll(headerServiceData);
        }
        if (keywords != null) {
            merged.putAll(keywords.getKeywords());
        }
        return merged;
    }
}
