package org.galvirio.ccs.subsystem.imagehandling;

/** The settings of image handling: the header checks, and where files are copied. */
public class ImageHandlingConfig {

    /** Whether an image whose header service data are missing or bad raises {@code missingHeaders}. */
    public boolean raiseAlertOnMissingOrBadHeaderServiceData = true;
    /** The bucket of the remote data facility that files are copied to. */
    public String usdfBucket = "summit";
    /** The instrument the files are filed under there. */
    public String instrument = "MainCamera";
    /** The host alias of the remote data facility. */
    public String usdfHost = "usdf";
}
