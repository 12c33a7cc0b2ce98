package org.galvirio.ccs.bus;

import java.io.Serializable;

/** What the old bus transports carry: any serializable message. */
public interface BusPayload extends Serializable {
}
