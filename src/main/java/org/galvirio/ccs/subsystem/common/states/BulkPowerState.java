package org.galvirio.ccs.subsystem.common.states;

/**
 * The bulk power state of the camera, as its publisher reports it: unknown, camera off, or one
 * of the power levels BPF0 to BPF5. A subsystem registers it as one of its agent states.
 */
public enum BulkPowerState {
    BPFUNKNOWN, BPF_CAMERA_OFF, BPF0, BPF1, BPF2, BPF3, BPF4, BPF5
}
