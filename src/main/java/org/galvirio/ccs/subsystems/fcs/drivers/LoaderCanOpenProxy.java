package org.galvirio.ccs.subsystems.fcs.drivers;

import org.galvirio.ccs.subsystems.fcs.common.BridgeToLoader;

/**
 * The access of the loader to its own CAN bus.
 */
public class LoaderCanOpenProxy extends CanOpenProxy implements BridgeToLoader {
}
