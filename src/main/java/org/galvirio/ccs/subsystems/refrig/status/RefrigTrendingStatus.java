package org.galvirio.ccs.subsystems.refrig.status;

import java.util.List;

import org.galvirio.ccs.bus.Status;
import org.galvirio.ccs.bus.ValueNotification;

/**
 * Trending status of the refrigeration, holding the power and load trip flags,
 * the refrigeration state and, for each channel, its latest value.
 *
 */
public class RefrigTrendingStatus extends Status {

	boolean isPowerEnabled;
	boolean isLoadTripEnabled;
	List<ValueNotification> trendingValues;
	
	int state;
	
	/**
	 * The list is stored as given, not copied. The GUI passes state with each channel's state bit
	 * to RefrigUtils.isChannelWithinLimits to colour the Value cell.
	 */
	public RefrigTrendingStatus( boolean isPowerEnabled, boolean isLoadTripEnabled, int state, List<ValueNotification> trendingValues ){
		this.isPowerEnabled = isPowerEnabled;
		this.isLoadTripEnabled = isLoadTripEnabled;
		this.trendingValues = trendingValues;
		this.state = state;
	}
	
	public boolean isLoadTripEnabled(){
		return isLoadTripEnabled;
	}
	
	public boolean isPowerEnabled(){
		return isPowerEnabled;
	}
	
	public int getRefrigState(){
		return state;
	}
	
	public List<ValueNotification> getListOfValues(){
		return trendingValues;
	}
}
