/*
 * Marks a bridge to the loader hardware; adds nothing to BridgeToHardware.
 */
package org.galvirio.ccs.subsystems.fcs.common;

public interface BridgeToLoader extends BridgeToHardware {

}
