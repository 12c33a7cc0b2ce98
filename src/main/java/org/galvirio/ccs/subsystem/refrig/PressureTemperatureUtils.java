package org.galvirio.ccs.subsystem.refrig;

/**
 * Refrigerant saturation: the temperature at which the refrigerant boils at a given pressure,
 * from the curve ln p = A - B / T (p in psi, T in kelvin).
 */
public class PressureTemperatureUtils {

    private static final double A = 13.24036;
    private static final double B = 2389.307;
    private static final double KELVIN = 273.15;

    private PressureTemperatureUtils() {
    }

    /**
     * The saturation temperature at a pressure.
     *
     * @param psi the pressure (psi)
     * @return the temperature (C)
     */
    public static double evaluateSaturationTemperature(double psi) {
        return B / (A - Math.log(psi)) - KELVIN;
    }
}
