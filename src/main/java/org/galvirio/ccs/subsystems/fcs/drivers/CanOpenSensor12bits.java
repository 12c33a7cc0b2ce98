/*
 * Gets a 12-bit sensor reading by asking the carouselProxy module's readADC, addressed by node,
 * input, index and subindex.
 */
package org.galvirio.ccs.subsystems.fcs.drivers;

import org.galvirio.ccs.subsystems.fcs.common.Sensor12bits;
import org.galvirio.ccs.subsystems.fcs.drivers.g1.CanOpenProxy;

public class CanOpenSensor12bits extends Sensor12bits {

    CanOpenProxy carouselProxy;

    //address of sensor/ie: input of ADC
    int nodeID;
    int inputID;
    int index;
    int subindex;

        public CanOpenSensor12bits(int aNodeID) {
            this.nodeID = aNodeID;
        }
        public int getNodeID() {
            return nodeID;
        }

    //current value of sensor
    int value = 0;
    /**
     * Must run before readNewValue, because readNewValue calls through carouselProxy.
     */
    public void initModule(){
        carouselProxy = (CanOpenProxy) getModule("carouselProxy");
    }
    @Override
    public int readNewValue() {
        // Only nodeID comes from the constructor, so inputID, index and subindex stay zero unless
        // assigned through package access.
        return carouselProxy.readADC(nodeID, inputID, index, subindex);
    }


}
