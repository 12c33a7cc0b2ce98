package org.galvirio.ccs.subsystem.rafts;

/** The image processing of a REB: where the images it reads get their FITS headers. */
public class ImageProc {

    private final FitsService fitsService;

    ImageProc(FitsService fitsService) {
        this.fitsService = fitsService;
    }

    public FitsService getFitsService() {
        return fitsService;
    }
}
