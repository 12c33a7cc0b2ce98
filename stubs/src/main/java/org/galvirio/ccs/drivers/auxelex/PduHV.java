// Stand-in for the driver of the quad box's higher-voltage PDU boards (see PduCommon): the main
// supply reads the nominal voltage and the sum of the channels' currents, the temperatures are
// constant.
package org.galvirio.ccs.drivers.auxelex;

import org.galvirio.ccs.drivers.commons.DriverException;

public class PduHV extends PduCommon {

    protected PduHV(int numChans, double volts) {
        super(numChans, volts);
    }

    public double readMainVoltage() throws DriverException {
        check();
        return getNominalVoltage();
    }

    public double readMainCurrent() throws DriverException {
        check();
        return getTotalCurrent();
    }

    public double readMainTemperature() throws DriverException {
        check();
        return 30.0;
    }

    public double readBoardTemperature() throws DriverException {
        check();
        return 35.0;
    }

    public double readFpgaTemperature() throws DriverException {
        check();
        return 45.0;
    }
}
