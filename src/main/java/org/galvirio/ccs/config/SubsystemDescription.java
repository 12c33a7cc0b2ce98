package org.galvirio.ccs.config;

import java.io.Serializable;
import java.util.Map;

/**
 * What a subsystem is made of, as one description of it gives it: its name, the tag of the
 * description, the data it is built from and how each of its parameters is described.
 */
public interface SubsystemDescription {

    /** The id given when the description is registered in a configuration database; 0 before. */
    long getId();

    String getSubsystemName();

    String getTag();

    DataFlavour getDataFlavour();

    Serializable getConfigurationData();

    /** The parameter descriptions by parameter path ({@code component//parameter}). */
    Map<String, ParameterDescription> getParamDescriptionMap();
}
