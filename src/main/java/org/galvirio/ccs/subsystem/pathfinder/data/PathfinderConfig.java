/*
 * Holds a configuration file name and state index, plus fixed lists of operating states, component
 * names and event identifiers.
 */
package org.galvirio.ccs.subsystem.pathfinder.data;

import java.io.Serializable;

/**
 * @noinspection ALL
 */
public class PathfinderConfig implements Serializable {
	private String configFile;
	public static final String[] COMPONENT_NAMES = { "IDLE", "READY", "TEST", "ACQ1", "WARM" };
	/**
	 * Counts all nine operating states, while COMPONENT_NAMES lists only the first five.
	 */
	public static int MAXSTATES = operating_states.values().length;
	private int cfgstate = 0;

	public static enum operating_states {
		IDLE, READY, TEST, ACQ1, WARM, ACQ3, ACQ4, ACQ5, EXPERT
	};

	public static enum EVENT_ID {
		BIAS, CRYO, VAC, PD, LMP
	};
}
