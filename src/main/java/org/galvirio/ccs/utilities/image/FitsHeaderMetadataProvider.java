package org.galvirio.ccs.utilities.image;

/** Gives the metadata that the FITS headers of a CCD's file take their values from. */
public interface FitsHeaderMetadataProvider {

    /** The metadata of the primary header. */
    MetaDataSet getPrimaryHeaderMetadata();

    /** The metadata of the extended headers of the CCD of that unique id. */
    MetaDataSet getAdditionalExtendedHeaderMetadata(String ccd);
}
