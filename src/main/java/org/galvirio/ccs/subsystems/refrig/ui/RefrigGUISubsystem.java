/*
 * Connects the refrigeration GUI to the message bus: it listens to status messages, drives the
 * table and control panel, and sends commands to the "ccs-refrig" destination. The state held in
 * currentStatus gates the flow: any status from that origin triggers a publishTrendingSummary
 * request, its ack moves the state on, and the summary that follows builds the table, after which
 * trending, limit and save statuses update the display. A timer resets the table to the
 * uninitialized state when heartbeats or a pending initialization stall, so the next status
 * restarts the handshake. Commands need initGui to have run first, because it creates the
 * messaging factory.
 */
package org.galvirio.ccs.subsystems.refrig.ui;

import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.WindowConstants;

import org.galvirio.ccs.Subsystem;
import org.galvirio.ccs.bus.BusMessage;
import org.galvirio.ccs.bus.CommandAck;
import org.galvirio.ccs.bus.CommandReply;
import org.galvirio.ccs.bus.MessagingFactory;
import org.galvirio.ccs.bus.ModuleInvokerCommand;
import org.galvirio.ccs.subsystems.refrig.status.RefrigChannelLimitStatus;
import org.galvirio.ccs.subsystems.refrig.status.RefrigConfigurationSavedStatus;
import org.galvirio.ccs.subsystems.refrig.status.RefrigTrendingStatus;
import org.galvirio.ccs.subsystems.refrig.status.RefrigTrendingSummaryStatus;

public class RefrigGUISubsystem extends Subsystem {
	
	/**
	 * Ordered states of the initialization handshake kept in currentStatus; the code only compares
	 * them with == and !=.
	 */
	static final int NOT_INITIALIZED = 0;
	static final int INITIALIZATION_REQUEST_SENT = 5;
	static final int INITIALIZING = 10;
	static final int INITIALIZED = 15;
	
	/**
	 * Bus name of the refrigeration subsystem, used both as the command destination and to
	 * recognize status origins.
	 */
	static final String refrig_dest = "ccs-refrig";

	private MessagingFactory mfac;
	PrintWriter out;
	RefrigAssembly assembly;
	/**
	 * Time of the last status from the refrigeration in milliseconds, read by the timer thread.
	 */
	private long lastHeartBeat;
	/**
	 * Time the last initialization request was sent, used by the timer to give up on a stalled
	 * handshake.
	 */
	private long requestSentTime;
	int currentStatus;
	
	public RefrigGUISubsystem() {
		out = new PrintWriter( new OutputStreamWriter( System.out ) );
		currentStatus = NOT_INITIALIZED;
		// Built here so getGuiLayout can be placed in a frame before initGui runs, as main does.
		assembly = new RefrigAssembly( this );
	}

	/*
	 * Starts the subsystem and a timer that resets the GUI when no heartbeat
	 * from the refrigeration has been received for more than 30 seconds
	 */
	public void initGui() {
		setName( "RefrigerationGUIModule" );
		// The name just set is used to obtain the messaging factory, so setName must come first.
		mfac = MessagingFactory.getInstance().forSubsystem( getName() );
		setListenToStatus( true );
		setStatusBroadcastPeriod( 0 );
		start();

		Timer t = new Timer();
		t.scheduleAtFixedRate(  new TimerTask(){
			public void run(){
				// Both ages are whole seconds by integer division, so an age of 30.9 s counts as
				// 30 and does not trigger a reset; a reset needs at least 31 s.
				long delta = ( System.currentTimeMillis() - lastHeartBeat ) / 1000;
				long pending = ( System.currentTimeMillis() - requestSentTime ) / 1000;
				// Example: the state is INITIALIZING and the request went out 35 s ago, so pending
				// is 35 and the GUI resets even though heartbeats still arrive; a NOT_INITIALIZED
				// GUI is never reset, which also covers the zero timestamps before the first
				// status.
				if( currentStatus != NOT_INITIALIZED && ( delta > 30 || ( currentStatus != INITIALIZED && pending > 30 ) ) ){
					resetGui();
				}
			}
		}, new Date(), 5000 );
	}

	/**
	 * Records when the request left so the timer can time it out; the answer is expected as a
	 * RefrigTrendingSummaryStatus.
	 */
	void sendCommandToInitializeGui(){
		requestSentTime = System.currentTimeMillis();
		currentStatus = INITIALIZATION_REQUEST_SENT;
		ModuleInvokerCommand cmd = new ModuleInvokerCommand( "publishTrendingSummary", new Object[]{} );
		cmd.setDestination( refrig_dest );
  		mfac.sendCommand( cmd );
	}
	
	public void resetGui(){
		// The table is emptied later on the Swing thread, while the state drops at once so the
		// next status from the refrigeration resends the initialization request.
		assembly.getTrendingTable().resetTrendingTableModel();
		currentStatus = NOT_INITIALIZED;
	}
	
	public JComponent getGuiLayout() {
		return assembly;
	}

	public static void main( String[] args ) {
		// Naming and ORB connection properties are set before the subsystem is constructed.
		System.setProperty( "java.naming.factory.initial", "com.sun.enterprise.naming.SerialInitContextFactory" );
		System.setProperty( "java.naming.factory.url.pkgs", "com.sun.enterprise.naming" );
		System.setProperty( "java.naming.factory.state", "com.sun.corba.ee.impl.presentation.rmi.JNDIStateFactoryImpl" );

		System.setProperty( "org.omg.CORBA.ORBInitialHost", "localhost" );
		System.setProperty( "org.omg.CORBA.ORBInitialPort", "3700" );
		
		RefrigGUISubsystem t = new RefrigGUISubsystem();
		
		final javax.swing.JFrame frame = new javax.swing.JFrame( "Refrigeration Subsystem" );
		frame.setContentPane( t.getGuiLayout() );
		frame.pack();
		frame.setVisible( true );
		
		// initGui runs after the frame is shown, so the empty table is visible while the handshake
		// is pending.
		t.initGui();

		frame.setDefaultCloseOperation( WindowConstants.EXIT_ON_CLOSE );
	}

	public void setPrintWriter( PrintWriter out ){
		this.out = out;
	}
	
	public void onStatus( BusMessage s ) {

		
		//only process trendingStatus
		if( currentStatus == INITIALIZED ){
			// Updates are dropped until the summary has built the rows, since they locate rows by
			// name and by index.
			if( s instanceof RefrigTrendingStatus ){
		    	assembly.getTrendingTable().updateTableValue( ( RefrigTrendingStatus ) s );
		    	assembly.getControlPanel().updateControlPanel( ( RefrigTrendingStatus ) s );
			}else if( s instanceof RefrigChannelLimitStatus ){
		    	assembly.getTrendingTable().updateTableValue( ( RefrigChannelLimitStatus ) s );
			}else if ( s instanceof RefrigConfigurationSavedStatus ){
				assembly.getTrendingTable().configurationSaved();
			}
		}

		//check if status comes from refrigeration
		if( s.getOrigin().equals( refrig_dest ) ){ 
			
			// Any status from the refrigeration counts as a heartbeat, whatever its type.
			lastHeartBeat = System.currentTimeMillis();
			
	    	if( currentStatus == NOT_INITIALIZED ){
	    		// If this status is itself a summary, the state is now INITIALIZATION_REQUEST_SENT
	    		// and the check below initializes from it right away.
	    		sendCommandToInitializeGui();
	    	}
	    	
	    	//see if we have to initialize the GUI (the request's ack, which makes it INITIALIZING, comes first)
			if ( ( currentStatus == INITIALIZATION_REQUEST_SENT || currentStatus == INITIALIZING ) && s instanceof RefrigTrendingSummaryStatus ) {
				RefrigTrendingSummaryStatus status = ( RefrigTrendingSummaryStatus ) s;
				initializeChannels( status );
			}
		}
	}

	/**
	 * index is the table row, which equals the channel's position in the summary; the table itself
	 * changes only when the refrigeration answers with a limit status.
	 */
	public void submitLimit( int index, double value, boolean isLowLimit ){
		Integer arg1 = index;
		Double arg2 = value;
		String command = isLowLimit ? "setLowLimit" : "setHighLimit";
		ModuleInvokerCommand cmd = new ModuleInvokerCommand(command, new Object[]{ arg1, arg2 } );
		cmd.setDestination( refrig_dest );
  		mfac.sendCommand( cmd );
	}
	
	public void saveConfiguration(){
		ModuleInvokerCommand cmd = new ModuleInvokerCommand( "saveConfiguration", new Object[]{} );
		cmd.setDestination( refrig_dest );
  		mfac.sendCommand( cmd );
	}
	
	public void setPowerStatus( boolean enablePower ){
		// The flag travels as the integer 1 or 0.
		Integer arg = enablePower ? 1 : 0;
		ModuleInvokerCommand cmd = new ModuleInvokerCommand("setPowerEnable", new Object[]{ arg } );
		cmd.setDestination( refrig_dest );
  		mfac.sendCommand( cmd );
	}
	
	public void setLoadTripStatus( boolean enableLoadTrip ){
		Integer arg = enableLoadTrip ? 1 : 0;
		ModuleInvokerCommand cmd = new ModuleInvokerCommand("setLoadTripEnable", new Object[]{ arg } );
		cmd.setDestination( refrig_dest );
  		mfac.sendCommand( cmd );
	}

	public void onReply( CommandReply r ) {
	}

	public void onAck( CommandAck a ) {
		// Only the initialization request's ack: a later command's ack must not stop the updates.
		if( currentStatus == INITIALIZATION_REQUEST_SENT ) currentStatus = INITIALIZING;
		System.out.println("*************** got acknolegment " + currentStatus);
	}

	private void initializeChannels( RefrigTrendingSummaryStatus status ) {
		// Row building is queued on the Swing thread while the state becomes INITIALIZED at once;
		// later value updates are queued behind it, so they run after the rows exist.
		assembly.getTrendingTable().updateTableModel( status );
		assembly.getControlPanel().updateControlPanel( status.getRefrigStatus() );
		currentStatus = INITIALIZED;
	}
}
