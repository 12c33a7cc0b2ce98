/*
 * Coordinates a camera's filter changer, rafts and shutter, which are reached as minions of the
 * CAMERA group, and tracks its own MCMState. Each command passes its MCMCommand constant to
 * checkCommandValidity, moves the MCM into a working state, sends requests to minions and waits
 * with timeouts for the minion states that confirm each step. A finally block then returns the MCM
 * to IDLE. Exposures run either as a whole loop (takeImages) or as a startImage call later ended
 * by endImage or by a scheduled timeout. The pending timeout is kept in imageTimeoutFuture and
 * shared under imageTimeoutLock.
 */
package org.galvirio.ccs.subsystem.mcm;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.galvirio.ccs.command.annotations.Command;
import org.galvirio.ccs.subsystem.mcm.data.InvalidStateException;
import org.galvirio.ccs.subsystem.mcm.data.MCMEvent;
import org.galvirio.ccs.subsystem.mcm.data.MCMState;
import org.galvirio.ccs.subsystem.mcm.data.OperationTimeoutException;
import org.galvirio.ccs.subsystem.mcm.data.RaftState;
import org.galvirio.ccs.subsystem.mcm.data.ShutterState;
import org.galvirio.ccs.subsystems.fcs.FcsEnumerations;

/**
 * Binds the generic controller to this module's minion, group, event, state and command types; the
 * command type is the nested MCMCommand enum.
 */
public class MCM extends GenericMCM<Minion, MinionGroup, MCMEvent, MCMState, MCM.MCMCommand> {

    public MCM() {
        super("MCM");
    }

    @Override
    protected void initMCM() {
        // The MCM starts IDLE before any rule is registered, so a minion change arriving during
        // setup finds a defined state.
        setState( MCMState.IDLE );
        
        //rules for filter

        minionRules.addSingleStateChangeToEventRule(Minion.FILTER, FcsEnumerations.FilterState.ONLINE_U, MCMEvent.filterULoaded);
        minionRules.addSingleStateChangeToEventRule(Minion.FILTER, FcsEnumerations.FilterState.ONLINE_G, MCMEvent.filterGLoaded);
        minionRules.addSingleStateChangeToEventRule(Minion.FILTER, FcsEnumerations.FilterState.ONLINE_R, MCMEvent.filterRLoaded);
        minionRules.addSingleStateChangeToEventRule(Minion.FILTER, FcsEnumerations.FilterState.ONLINE_I, MCMEvent.filterILoaded);
        minionRules.addSingleStateChangeToEventRule(Minion.FILTER, FcsEnumerations.FilterState.ONLINE_Z, MCMEvent.filterZLoaded);
        minionRules.addSingleStateChangeToEventRule(Minion.FILTER, FcsEnumerations.FilterState.ONLINE_Y, MCMEvent.filterYLoaded);
        minionRules.addSingleStateChangeToEventRule(Minion.FILTER, FcsEnumerations.FilterState.ONLINE_NONE, MCMEvent.filterNoneLoaded);
        
        //other filter states -> generic event
        minionRules.addDefaultStateChangeToEventRule(Minion.FILTER,  FcsEnumerations.FilterState.class,  MCMEvent.filterSystemMoving);

        //rules for raft
        minionRules.addSingleStateChangeToEventRule(Minion.RAFTS, RaftState.QUIESCENT, MCMEvent.ccdCleared);
        
        minionRules.addSingleStateChangeToEventRule(Minion.RAFTS, RaftState.INTEGRATING, MCMEvent.startIntegration);
        minionRules.addSingleStateChangeToEventRule(Minion.RAFTS, RaftState.READING_OUT, MCMEvent.startReadout);
        // READING_OUT is registered twice for the rafts, once with startReadout through the plain
        // rule and once with endReadout through the Out variant.
        minionRules.addSingleStateChangeOutToEventRule(Minion.RAFTS, RaftState.READING_OUT, MCMEvent.endReadout);
        minionRules.addSingleStateChangeToEventRule(Minion.RAFTS, RaftState.NEEDS_CLEAR, MCMEvent.ccdNotReady);
        
        //rules for shutter
        minionRules.addSingleStateChangeToEventRule(Minion.SHUTTER, ShutterState.OPENING, MCMEvent.startShutterOpen);
        // Each of the four shutter states (OPENING, OPEN, CLOSING, CLOSED) is paired with its own
        // event.
        minionRules.addSingleStateChangeToEventRule(Minion.SHUTTER, ShutterState.OPEN, MCMEvent.endShutterOpen);
        minionRules.addSingleStateChangeToEventRule(Minion.SHUTTER, ShutterState.CLOSING, MCMEvent.startShutterClose);
        minionRules.addSingleStateChangeToEventRule(Minion.SHUTTER, ShutterState.CLOSED, MCMEvent.endShutterClose);

    }

    /**
     * Command identifiers that the commands below hand to checkCommandValidity, and that
     * initAllowedTransitions groups into a set of commands per MCM state.
     */
    public static enum MCMCommand {
        INITIMAGES, CONFIGURECAMERA, SETFILTER, TAKEIMAGES, INITGUIDER, CLEAR, STARTIMAGE, ENDIMAGE, DISCARDROWS;
    }

    
    @Override
    protected void initAllowedTransitions() {
        // IDLE 
        Set<MCMCommand> s = new HashSet<>();
        // IDLE lists seven of the nine commands: every value except DISCARDROWS and ENDIMAGE.
        s.addAll( Arrays.asList(MCMCommand.values()) );
        s.remove(MCMCommand.DISCARDROWS);
        s.remove(MCMCommand.ENDIMAGE);
        allowedTransition.put(MCMState.IDLE, s);

        // TAKINGIMAGES
        s = new HashSet<>();
        // A fresh HashSet is built for each state, so no two states share one set.
        s.add( MCMCommand.INITGUIDER);
        allowedTransition.put(MCMState.TAKINGIMAGES, s);
        
        // SETTINGFILTER
        s = new HashSet<>();
        s.add( MCMCommand.INITIMAGES);
        allowedTransition.put(MCMState.SETTINGFILTER, s);
        
        // PREPARING
        s = new HashSet<>();
        // PREPARING is mapped to an empty set, so no command is listed for it; CONFIGURING below
        // is treated the same way.
        allowedTransition.put(MCMState.PREPARING, s);
        
        // IMAGESTARTED
        s= new HashSet<>();
        // IMAGESTARTED lists ENDIMAGE and DISCARDROWS, the two commands that IDLE does not list,
        // plus INITGUIDER.
        s.add( MCMCommand.INITGUIDER );
        s.add( MCMCommand.ENDIMAGE );
        s.add( MCMCommand.DISCARDROWS );
        
        allowedTransition.put(MCMState.IMAGESTARTED, s);

        // Camera CONFIGURING
        s = new HashSet<>();
        allowedTransition.put(MCMState.CONFIGURING, s);
    }

    @Override
    protected Class<MCMState> getStateClass() {
        // Hands the enum class of the state type to the generic base.
        return MCMState.class;
    }

    
    /* ---------------
     *  Commands
     * --------------------
     */

    @Command
    public void initImages( long delay ) {

        // initImages holds PREPARING only while doInitImages runs; that method only sends or
        // schedules requests, so IDLE returns right away without waiting for the rafts or the
        // shutter.
        checkCommandValidity( MCMCommand.INITIMAGES);

        setState(MCMState.PREPARING);

        doInitImages( delay );

        setState(MCMState.IDLE);
    }
    
    protected void doInitImages( long delay) {
        setAbortingOnAlarmMinions(MinionGroup.CAMERA);
        // estimated durations (ms) of rafts clear and shutter prepare
        long estRaftsClear = 70, estShutterPrepare = 150;

        // Delay is in ms. Below 70 (negative values included), both requests go out now. Otherwise
        // clear is scheduled 70 ms early and prepare 150 ms early, or sent now when that lead
        // would be negative. Example: delay 100 schedules clear at 30 ms and sends prepare now;
        // delay 200 schedules clear at 130 ms and prepare at 50 ms.
        if (delay < estRaftsClear) {
            log.info("sending clear to rafts");
            sendAsync(MinionGroup.CAMERA, Minion.RAFTS, "clear");
            log.info("sending prepare to shutter");
            sendAsync(MinionGroup.CAMERA, Minion.SHUTTER, "prepare");
        } else {
            schedule(() -> sendAsync(MinionGroup.CAMERA, Minion.RAFTS, "clear"), Duration.ofMillis(delay - estRaftsClear));
            if (delay < estShutterPrepare) {
                sendAsync(MinionGroup.CAMERA, Minion.SHUTTER, "prepare");
            } else {
                schedule(() -> sendAsync(MinionGroup.CAMERA, Minion.SHUTTER, "prepare"), Duration.ofMillis(delay - estShutterPrepare));
            }
        }
    }

    @Command
    public void configureCamera(String configId) {
        checkCommandValidity( MCMCommand.CONFIGURECAMERA);

        setState(MCMState.CONFIGURING);
        // Two timed tasks of 1000 and 1500 ms are started through execute, and their Futures are
        // kept so the command can block until both have ended.
        Future<?> e1 = execute(() -> {
            log.info("e1 - start");
            waitMillis(1000);
            log.info("e1 - end");
        });

        Future<?> e2 = execute(() -> {
            log.info("e2 - start");
            waitMillis(1500);
            log.info("e2 - end");
        });
        try {
            // get blocks until each task finishes. IDLE is therefore set only after both have
            // ended, whichever order they finish in.
            e2.get();
            e1.get();
        } catch (InterruptedException | ExecutionException e) {
            // An interrupt or a task failure is only logged, so CONFIGURING still gives way to
            // IDLE and the caller sees no error.
            log.error(e);
        }
        log.info("done");
        setState(MCMState.IDLE);

    }

    
       @Command(timeout = 120000)
    public void setFilter(final String filterName) {
        // Runs the blocking variant. The two 60000 ms waits inside it add up to the 120000 given
        // in this annotation.
        setFilterSync(filterName);
    }
    
    @Command
    public void setFilterAsync(final String filterName) {

        checkCommandValidity( MCMCommand.SETFILTER);

        setAbortingOnAlarmMinions(MinionGroup.CAMERA, Minion.FILTER);
        // Input is upper-cased, so "g" and "G" both give ONLINE_G. "NONE" maps straight to
        // ONLINE_NONE; any other name unknown to FilterState makes valueOf throw
        // IllegalArgumentException, before the state is changed.
        final String finalFilterName = filterName.toUpperCase();
        final FcsEnumerations.FilterState goal = "NONE".equals(finalFilterName) ? FcsEnumerations.FilterState.ONLINE_NONE : FcsEnumerations.FilterState.valueOf("ONLINE_" + finalFilterName);

        // When the filter already reports the goal, nothing is sent and the MCM state is left as
        // it was.
        if (isInState(MinionGroup.CAMERA, Minion.FILTER, goal)) {
            log.info("MCM : filter already ok for " + finalFilterName);
            return;
        }

        setState(MCMState.SETTINGFILTER);
        log.info("MCM : sending command to fcs : setFilter filter" + finalFilterName);
        // The request is sent without waiting. The wait for the goal then runs in a task from
        // execute, so this command returns while the MCM is still SETTINGFILTER.
        sendAsync(MinionGroup.CAMERA, Minion.FILTER, "setFilter", finalFilterName);

        execute( () -> {
            try {
                waitForState(MinionGroup.CAMERA, Minion.FILTER, goal, 60000);
            } catch (OperationTimeoutException e) {
                log.error("timeout while waiting", e);
                // A timeout is rethrown as is; an alert or any other error is wrapped in a
                // RuntimeException, and the alert's description is copied into the message.
                throw e;
            } catch (AlertException e) {
                log.error("alert occurred - cause= " + e.alert.getDescription());
                throw new RuntimeException("alert occurred " + e.getMessage() + " while setFilter Alert description=" + e.alert.getDescription());
            } catch (Exception e) {
                log.error("error", e);
                throw new RuntimeException("error ", e);
            } finally {
                // IDLE is restored by the background task itself, on success and on failure alike.
                setState(MCMState.IDLE);
            }
        });
        
    }
    
    
    @Command(timeout = 120000)
    public void setFilterSync(final String filterName) {

        checkCommandValidity( MCMCommand.SETFILTER);

        setAbortingOnAlarmMinions(MinionGroup.CAMERA, Minion.FILTER);
        final String finalFilterName = filterName.toUpperCase();
        // Same name-to-state mapping as the async variant; for example "r" becomes ONLINE_R.
        final FcsEnumerations.FilterState goal = "NONE".equals(finalFilterName) ? FcsEnumerations.FilterState.ONLINE_NONE : FcsEnumerations.FilterState.valueOf("ONLINE_" + finalFilterName);

        if (isInState(MinionGroup.CAMERA, Minion.FILTER, goal)) {
            log.info("MCM : filter already ok for " + finalFilterName);
            return;
        }

        setState(MCMState.SETTINGFILTER);
        log.info("MCM : sending command to fcs : setFilter filter" + finalFilterName);

        try {
            long timeout = 60000;
            // Both the command send and the wait for the goal state use 60000 ms, so a slow move
            // can take up to 120000 ms before a timeout ends it.
            sendLongCommand(MinionGroup.CAMERA, Minion.FILTER, timeout, "setFilter", finalFilterName);
            waitForState(MinionGroup.CAMERA, Minion.FILTER, goal, timeout);
        } catch (OperationTimeoutException e) {
            log.error("timeout while waiting", e);
            throw e;
        } catch (AlertException e) {
            log.error("alert occurred - cause= " + e.alert.getDescription());
            throw new RuntimeException("alert occurred " + e.getMessage() + " while setFilter Alert description=" + e.alert.getDescription());
        } catch (Exception e) {
            log.error("error", e);
            throw new RuntimeException("error ", e);
        } finally {
            // Runs before any exception leaves the method, so a failed or timed-out move still
            // leaves the MCM IDLE.
            setState(MCMState.IDLE);
        }

        // Reached only when the wait succeeded, since every catch branch throws.
        log.info("filter " + finalFilterName + " is ONLINE.");
    }


    @Command
    public void takeImages(int n, int exposureMillis, boolean openShutter, boolean scienceActive, boolean guidingActive, boolean WFSActive, String seqName) {
    	// takeImages runs the blocking variant on the caller's thread.
    	takeImagesSync(n, exposureMillis, openShutter, scienceActive, guidingActive, WFSActive, seqName);
    }
    
    @Command(level = 1)
    public void takeImagesSync(int n, int exposureMillis, boolean openShutter, boolean scienceActive, boolean guidingActive, boolean WFSActive, String seqName) {
    	checkCommandValidity(MCMCommand.TAKEIMAGES);
    	
        // With the shutter used, exposures under 1000 ms are refused before any state changes;
        // closed-shutter exposures have no lower limit.
        if (openShutter && exposureMillis < 1000){
            throw new RuntimeException("cannot handle opening the shutter for less that 1 second");
        }
        
        // The filter must report READY before imaging starts; this check comes before the MCM
        // leaves its current state.
        checkState(MinionGroup.CAMERA, Minion.FILTER, FcsEnumerations.FilterReadinessState.READY);

        setState(MCMState.TAKINGIMAGES);
        
        try {
        // Rafts that are not QUIESCENT get an immediate clear and prepare (delay 0) and have 200
        // ms to become QUIESCENT. Inside the try, a failure here still restores IDLE.
        if(!isInState(MinionGroup.CAMERA, Minion.RAFTS, RaftState.QUIESCENT)){
        	doInitImages(0);
        	waitForState(MinionGroup.CAMERA, Minion.RAFTS, RaftState.QUIESCENT, 200);
        }

            // For n of 0 or less the loop is skipped, and the MCM goes to TAKINGIMAGES and
            // straight back to IDLE.
            for (int i = 0; i < n; i++) {
            	try{
            		
            		log.info("MCM: send raft integrate");
            		send(MinionGroup.CAMERA, Minion.RAFTS, "integrate");
            		// RAFTS INTEGRATING
            		waitForState(MinionGroup.CAMERA, Minion.RAFTS, RaftState.INTEGRATING, 200);
            		log.info("MCM: raft is integrating");

            		if(openShutter){
           		
            			log.info("MCM: send shutter expose");
           				// The expose request is not awaited. Completion is judged by shutter
           				// states instead: OPEN within 1200 ms, then CLOSED within the exposure
           				// plus 3000 ms, for example 5000 ms for a 2000 ms exposure.
           				sendAsync(MinionGroup.CAMERA, Minion.SHUTTER, "expose", exposureMillis);
           				//SHUTTER OPEN
           				waitForState(MinionGroup.CAMERA, Minion.SHUTTER, ShutterState.OPEN, 1200);
           				log.info("MCM: shutter is open");
           				//SHUTTER CLOSED
           				waitForState(MinionGroup.CAMERA, Minion.SHUTTER, ShutterState.CLOSED, exposureMillis+3000 ); // PLUS 3 sec for timeout
           				log.info("MCM: shutter is closed");
            		}else{
           			 // With the shutter closed, the exposure is a plain wait of exposureMillis on
           			 // this thread.
           			 waitMillis(exposureMillis);
        			 log.info("MCM: exposure time elapsed, with closed shutter");
            		}
            		
                    //send raft readout
           			log.info("MCM: send raft readout");
            		// Readout is sent and awaited: READING_OUT must appear within 200 ms, then
            		// QUIESCENT within 3000 ms, before the next iteration sends integrate again.
            		send(MinionGroup.CAMERA, Minion.RAFTS, "readout");
            		waitForState(MinionGroup.CAMERA, Minion.RAFTS, RaftState.READING_OUT, 200);
            		log.info("MCM: raft is reading out");
            		waitForState(MinionGroup.CAMERA, Minion.RAFTS, RaftState.QUIESCENT, 3000);
            		log.info("MCM: raft is quiescent");
            		
            	}catch( OperationTimeoutException e ) {
            		log.error("timeout while waiting", e);
            		// The first failing exposure stops the loop; later exposures are not
            		// attempted.
            		throw e;
            	}catch (Exception e) {
                    log.error("error", e);
                    throw new RuntimeException("error ", e);
                }
            }
        } finally {
            // Restores IDLE however the loop ended, including when the pre-clear wait times out.
            setState(MCMState.IDLE);
        }

    }
    

    @Command(level = 1)
    public void takeImagesAsync(int n, int exposureMillis, boolean openShutter, boolean scienceActive, boolean guidingActive, boolean WFSActive, String seqName) {
    	checkCommandValidity(MCMCommand.TAKEIMAGES);
    	
        if (openShutter && exposureMillis < 1000){
            throw new RuntimeException("cannot handle opening the shutter for less that 1 second");
        }
        
        checkState(MinionGroup.CAMERA, Minion.FILTER, FcsEnumerations.FilterReadinessState.READY);

        // Here the pre-clear wait runs on the caller's thread and before TAKINGIMAGES is set, so a
        // timeout at this point leaves the MCM state unchanged.
        if(!isInState(MinionGroup.CAMERA, Minion.RAFTS, RaftState.QUIESCENT)){
        	doInitImages(0);
        	waitForState(MinionGroup.CAMERA, Minion.RAFTS, RaftState.QUIESCENT, 200);
        }

        setState(MCMState.TAKINGIMAGES);

        // The exposure loop runs in a task from execute, so the command returns right after
        // TAKINGIMAGES is set. IDLE comes back from the task's finally block.
        execute( () -> {
            try {
                for (int i = 0; i < n; i++) {
                	try{

                		log.info("MCM: send raft integrate");
                		send(MinionGroup.CAMERA, Minion.RAFTS, "integrate");
                		// RAFTS INTEGRATING
                		waitForState(MinionGroup.CAMERA, Minion.RAFTS, RaftState.INTEGRATING, 200);
                		log.info("MCM: raft is integrating");

                		if(openShutter){

                			log.info("MCM: send shutter expose");
                			sendAsync(MinionGroup.CAMERA, Minion.SHUTTER, "expose", exposureMillis);
                			//SHUTTER OPEN
                			waitForState(MinionGroup.CAMERA, Minion.SHUTTER, ShutterState.OPEN, 1200);
                			log.info("MCM: shutter is open");
                			//SHUTTER CLOSED
                			waitForState(MinionGroup.CAMERA, Minion.SHUTTER, ShutterState.CLOSED, exposureMillis+3000 ); // PLUS 3 sec for timeout
                			log.info("MCM: shutter is closed");
                		}else{
                			waitMillis(exposureMillis);
                			log.info("MCM: exposure time elapsed, with closed shutter");
                		}

                		//send raft readout
                		log.info("MCM: send raft readout");
                		send(MinionGroup.CAMERA, Minion.RAFTS, "readout");
                		waitForState(MinionGroup.CAMERA, Minion.RAFTS, RaftState.READING_OUT, 200);
                		log.info("MCM: raft is reading out");

                		// Wait for acquisition OK 
                		waitForState(MinionGroup.CAMERA, Minion.RAFTS, RaftState.QUIESCENT, 3000);
                		log.info("MCM: raft is quiescent");
                		
                	}catch( OperationTimeoutException e ) {
                		log.error("timeout while waiting", e);
                		throw e;
                	}catch (Exception e) {
                        log.error("error", e);
                        throw new RuntimeException("error ", e);
                    }
                }
            } finally {
                setState(MCMState.IDLE);
            }
        });
    }
    
    @Command
    public void initGuiders() {
        // Only the validity check runs; nothing is sent and no state changes.
        checkCommandValidity( MCMCommand.INITGUIDER);
    }

    @Command
    public void clear(int n) {
        checkCommandValidity( MCMCommand.CLEAR);
        
        try {
            // The number of clears is passed through to the rafts. A timeout is rethrown as is;
            // anything else is wrapped, and the MCM state is never touched.
            send(MinionGroup.CAMERA, Minion.RAFTS, "clear", n);
        } catch (OperationTimeoutException e) {
            log.error("timeout while waiting", e);
            throw e;
        } catch (Exception e) {
            log.error("error", e);
            throw new RuntimeException("error ", e);
        }
    }

    /**
     * Runs the startImage timeouts on up to four core threads, separate from the tasks started
     * through execute.
     */
    private final ScheduledThreadPoolExecutor scheduler = new ScheduledThreadPoolExecutor(4);

    @Override
    public void shutdown() {
        // shutdownNow discards delayed timeouts that have not started and interrupts any that are
        // running.
        scheduler.shutdownNow();
    }

    /**
     * Set once startImage has opened an exposure and cleared by whichever of endImage or
     * startImageTimeout claims it first; null means no exposure is pending.
     */
    volatile ScheduledFuture<?> imageTimeoutFuture = null;

    // guards imageTimeoutFuture, which may be null
    private final Object imageTimeoutLock = new Object();

    @Command
    public void startImage(String seqName, boolean openShutter, boolean scienceActive, boolean WFSActive, boolean guidingActive, int timeoutMillis) {
        checkCommandValidity( MCMCommand.STARTIMAGE);

        // Same filter-readiness check and raft pre-clear as takeImages; none of these steps
        // changes the MCM state.
        checkState(MinionGroup.CAMERA, Minion.FILTER, FcsEnumerations.FilterReadinessState.READY);

        if(!isInState(MinionGroup.CAMERA, Minion.RAFTS, RaftState.QUIESCENT)){
        	doInitImages(0);
        	waitForState(MinionGroup.CAMERA, Minion.RAFTS, RaftState.QUIESCENT, 200);
        }
            
    	
        try {
        	log.info("MCM: send raft integrate");
    		send(MinionGroup.CAMERA, Minion.RAFTS, "integrate");
    		
    		// RAFTS INTEGRATING
    		waitForState(MinionGroup.CAMERA, Minion.RAFTS, RaftState.INTEGRATING, 200);
    		log.info("MCM: raft is integrating");

    		if(openShutter){
   		
    			log.info("MCM: send shutter expose");
   				// timeoutMillis is passed as the expose duration as well as being used for the
   				// timeout below, so the shutter and the timeout share one length.
   				sendAsync(MinionGroup.CAMERA, Minion.SHUTTER, "expose", timeoutMillis);
   				//SHUTTER OPEN
   				waitForState(MinionGroup.CAMERA, Minion.SHUTTER, ShutterState.OPEN, 1200);
   				log.info("MCM: shutter is open");
    		}
    		
    		// IMAGESTARTED is set only after integration and any shutter opening have been
    		// confirmed; an exception earlier leaves the state unchanged and schedules no timeout.
    		setState(MCMState.IMAGESTARTED);
    		// If endImage has not claimed the exposure within timeoutMillis, startImageTimeout
    		// closes it.
    		imageTimeoutFuture = scheduler.schedule(() -> startImageTimeout(), timeoutMillis, TimeUnit.MILLISECONDS);
    		
    		
    	}catch( OperationTimeoutException e ) {
    		log.error("timeout while waiting", e);
    		throw e;
    	}catch (Exception e) {
            log.error("error", e);
            throw new RuntimeException("error ", e);
        }
    }

    public void startImageTimeout() {
        synchronized (imageTimeoutLock) {
            // A null future means endImage already took the exposure, or none is pending, so the
            // timeout does nothing.
            if (imageTimeoutFuture == null) {
                return;
            }
            // Cleared under the lock before any minion request, so an endImage that waits for the
            // lock finds null and returns.
            imageTimeoutFuture = null;
            try {
        	log.info("MCM: timeout on startImage");
    		// send shutter close
    		sendAsync(MinionGroup.CAMERA, Minion.SHUTTER, "close");
    		// clear raft
    		sendAsync(MinionGroup.CAMERA, Minion.RAFTS, "clear");
         	//SHUTTER CLOSED
           	waitForState(MinionGroup.CAMERA, Minion.SHUTTER, ShutterState.CLOSED, 2000 );
           	log.info("MCM: shutter is closed");
            } finally {
        	// IDLE is set even when the shutter fails to report CLOSED within 2000 ms. That
        	// exception still leaves the task, and only the ScheduledFuture holds it.
        	setState(MCMState.IDLE);
            }
        }
    }

    @Command
    public void endImage() {
        synchronized (imageTimeoutLock) {
            if (imageTimeoutFuture == null) {
                return;
            }
            // cancel(false) stops a timeout that has not started. One that has started waits on
            // this lock, then sees null and returns; one that has already finished has set the
            // field to null, so this line is not reached.
            imageTimeoutFuture.cancel(false);
            imageTimeoutFuture = null;

            // The validity check runs only after the pending timeout has been cancelled and
            // cleared.
            checkCommandValidity( MCMCommand.ENDIMAGE);

            try {
            log.info("MCM: endImage, closing shutter");
            // send shutter close
            sendAsync(MinionGroup.CAMERA, Minion.SHUTTER, "close");
            
          //SHUTTER CLOSED
           	waitForState(MinionGroup.CAMERA, Minion.SHUTTER, ShutterState.CLOSED, 2000 );
            
           	log.info("MCM: shutter is closed, send raft readout");
            
            //send raft readout
    		sendAsync(MinionGroup.CAMERA, Minion.RAFTS, "readout");
    		// After readout is requested, the command waits 200 ms for READING_OUT. It does not
    		// wait for QUIESCENT, unlike the takeImages loop.
    		waitForState(MinionGroup.CAMERA, Minion.RAFTS, RaftState.READING_OUT, 200);
    		log.info("MCM: raft is reading out");
            } finally {
        	// IDLE is set whether or not the shutter closes and the readout starts in time.
        	setState(MCMState.IDLE);
            }

        }
    }

    @Command
    public void discardRows(int n) {
        checkCommandValidity( MCMCommand.DISCARDROWS);

        try{
        	send(MinionGroup.CAMERA, Minion.RAFTS, "discardRows", n);
        } catch (OperationTimeoutException e) {
            log.error("timeout while waiting", e);
            throw e;
        }catch( InvalidStateException e ){
        	log.error("subsytem not valid state for command",e);
        	// The new exception keeps only the original message; the InvalidStateException is
        	// logged but not attached as the cause.
        	throw new RuntimeException("subsytem not valid state for command ("+e.getMessage()+")");
        }catch (Exception e) {
            log.error("error ", e);
            throw new RuntimeException("error ", e);
        }
    }
}
