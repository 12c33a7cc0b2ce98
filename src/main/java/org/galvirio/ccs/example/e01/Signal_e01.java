package org.galvirio.ccs.example.e01;

import org.apache.log4j.Logger;
import org.galvirio.ccs.subsystem.common.UnaryOpModule;

/** Signal_e01
 * Module de type UnaryOpModule qui publie sur le bus
 * chaque signal recu
 */
public class Signal_e01 extends UnaryOpModule {

    protected static Logger log = Logger.getLogger("lsst.ccs.example.e01");

    @Override
    public Object processInput(String input, String output, Object val, long timeStamp) {
        // val must be a Double for this cast. The value is published unchanged under "MySignal".
        log.info("signal= " + (Double) val);

        // On send sur le BUS la DATA RECUE
        publishData("MySignal", val);

        return null;
    }
}
