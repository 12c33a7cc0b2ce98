package org.galvirio.ccs.subsystems.fcs.simulation;

import org.galvirio.ccs.subsystems.fcs.drivers.CanCBXAI420;

/**
 * Simulation of a CanOpen-CBX-AI420 analog input module.
 * 
 */
public class SimuCanCBXAI420 extends CanCBXAI420 {
	/**
	 * The default simulated voltage.
	 */
	public static double SIMULATED_VOLTAGE = 4.4;
	
	/**
	 * Get the simulated voltage of the given input.
	 * 
	 * @param inputNB the number of the input
	 * @return the simulated voltage
	 */
	@Override
    public double readVoltage(int inputNB) {
        // Every input returns the same voltage. SIMULATED_VOLTAGE is a static, non-final field, so
        // changing it affects all instances.
        return SIMULATED_VOLTAGE;
    }

}
