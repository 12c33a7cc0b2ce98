/*
 * Holds a single numeric value with a getter and setter, and logs that value when the framework
 * initializes the module and on each tick.
 */
package org.galvirio.ccs.subsystems.skeleton;

import org.galvirio.ccs.framework.Module;

public class SkeletonModule extends Module {
	
	/**
	 * Starts at 0.0 until setSomeValue is called, so the log messages show 0.0 before then.
	 */
	double someValue;

	@Override
	public void initModule() {
		log.info("[SkletonModule] Initializing the Skeleton module with value "+getSomeValue());
		
	}

	/* (non-Javadoc)
	 * @see org.galvirio.ccs.framework.Module#tick()
	 */
	@Override
	public void tick() {
		log.info("[SkletonModule] Skeleton module heartbeat ( someValue = "+getSomeValue()+" )");
		
	}
	
	public String doSomething(double value) {
		log.info("[SkletonModule] Skeleton module doing something ");
		return null;
	}
	
	public double getSomeValue() {
		return someValue;
	}
	
	public void setSomeValue(double someValue ) {
		this.someValue = someValue;
	}

}
