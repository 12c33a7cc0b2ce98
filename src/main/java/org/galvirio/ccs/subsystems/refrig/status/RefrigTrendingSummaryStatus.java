/*
 * Carries the channel list and a trending status, which the GUI uses to build its table and set
 * its control panel on initialization.
 */
package org.galvirio.ccs.subsystems.refrig.status;

import java.util.ArrayList;

import org.galvirio.ccs.bus.Status;
import org.galvirio.ccs.subsystems.refrig.data.RefrigChannel;

public class RefrigTrendingSummaryStatus extends Status { 

	private ArrayList<RefrigChannel> channels;
	/**
	 * Stays null until setRefrigStatus is called; the GUI passes it to the control panel.
	 */
	RefrigTrendingStatus refrigStatus;
	
	public RefrigTrendingSummaryStatus(){
		channels = new ArrayList<RefrigChannel>();
	}
	
	
	public void addRefrigChannel( RefrigChannel chan ){
		channels.add( chan );
	}
	
	public ArrayList<RefrigChannel> getChannelsArray(){
		return channels;
	}


	public RefrigTrendingStatus getRefrigStatus() {
		return refrigStatus;
	}


	public void setRefrigStatus(RefrigTrendingStatus refrigStatus) {
		this.refrigStatus = refrigStatus;
	}

}
