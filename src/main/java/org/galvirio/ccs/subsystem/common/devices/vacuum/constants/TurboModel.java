/*
 * Enumerates four turbo model constants; their order sets each ordinal value.
 */
package org.galvirio.ccs.subsystem.common.devices.vacuum.constants;

public enum TurboModel{
    model74, model84, model304, model305;
}
