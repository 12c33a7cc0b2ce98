package org.galvirio.ccs.subsystems.shutter.interfaces;

/**
 * This constitute the basic interface of the device set
 *
 */
public interface BladeSetConfiguration {

    /**
     * Index identifying the blade set, matching BladeSet's setIndex and getIndex.
     */
    public void setIndex(int index);

    public int getIndex();
}
