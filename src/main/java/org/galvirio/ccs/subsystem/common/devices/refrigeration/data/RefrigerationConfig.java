package org.galvirio.ccs.subsystem.common.devices.refrigeration.data;

import java.io.Serializable;

/** Configuration data of the refrigeration devices. */
public class RefrigerationConfig implements Serializable {

    private static final long serialVersionUID = 1L;

    /** The models of CryoTel cryocooler. */
    public enum CryoTelType {
        MT, CT, GT
    }
}
