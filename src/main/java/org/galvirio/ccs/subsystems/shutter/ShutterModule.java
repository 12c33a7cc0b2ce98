package org.galvirio.ccs.subsystems.shutter;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.Timer;

import org.galvirio.ccs.framework.Module;
import org.galvirio.ccs.subsystems.shutter.interfaces.BladeSet;
import org.galvirio.ccs.subsystems.shutter.interfaces.HallTransition;
import org.galvirio.ccs.subsystems.shutter.interfaces.MovementHistory;
import org.galvirio.ccs.subsystems.shutter.interfaces.MovementHistoryListener;
import org.galvirio.ccs.subsystems.shutter.status.CloseShutterStatus;
import org.galvirio.ccs.subsystems.shutter.status.HallTransitionStatus;
import org.galvirio.ccs.subsystems.shutter.status.MoveBladeSetStatus;
import org.galvirio.ccs.subsystems.shutter.status.MovementStatus;
import org.galvirio.ccs.subsystems.shutter.status.ReadyForActionStatus;
import org.galvirio.ccs.subsystems.shutter.status.ShutterStatus;
import org.galvirio.ccs.subsystems.shutter.status.TakeImageStatus;

public class ShutterModule extends Module {

    /**
     * Time, in seconds, given to every move that closeShutter() starts.
     */
    static final double MAXCLOSETIME = 2;  //seconds

    /**
     * How far a blade set may read from 0 or 1 and count as there: on the drivers a position is
     * converted from whole encoder counts, so a blade set moved to 1 reads 0.99999189 or 1.0000186.
     */
    static final double END_TOLERANCE = 1e-4;

    private float moveTimeSeconds = 2;
    private float exposureTimeSeconds = 10;
    private List<BladeSet> bladeSets = null;

    // Must call setBladeSets() externally and pass in a List of two BladeSets
    //that this Module will control.
    public void setBladeSets(List<BladeSet> bladeSets) {
        this.bladeSets = bladeSets;
    }

    public BladeSet getBladeSet(int index) {
        return bladeSets.get(index);
    }

    private void logFatalMessageAndThrowException(String msg) {
        this.log.fatal(msg);
        throw new RuntimeException(msg);
    }

    @Override
    public void initModule() {
        log.info("[ShutterModule] Initializing the Shutter module ");

        // The other blade set is always found as 1 - index, so exactly two are required and each
        // must sit at the list position equal to its own index.
        if (bladeSets.size() != 2) {
            logFatalMessageAndThrowException("[ShutterModule] The Shutter Module requires two bladeSets when initialized");
        }

        if (getBladeSet(0).getIndex() != 0 || getBladeSet(1).getIndex() != 1) {
            logFatalMessageAndThrowException("[ShutterModule] At least one BladeSet has been registered with the wrong index");
        }

        // Get position once to force the initial state query
        getBladeSetPosition(0);
        getBladeSetPosition(1);
    }


    @Override
    public void tick() {
        try {
            // Errors are logged and dropped so that one failed status send does not stop later
            // ticks.
            notifyStatusOnBus();
        } catch (Exception e) {
            this.log.error(e);
        }

    }

    private void notifyStatusOnBus() {
        try {
            // No status is sent until the module has a context, so setters called before then just
            // skip the broadcast.
            if (getContext() != null) {
                sendToStatus(new ShutterStatus(this));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public double getExposureTimeSeconds() {
        return exposureTimeSeconds;
    }

    public void setExposureTimeSeconds(double _exposureTimeSeconds) {
        this.log.info("[ShutterModule] Setting default exposure time to  " + _exposureTimeSeconds + " seconds.");
        // The double argument is narrowed to float for storage.
        this.exposureTimeSeconds = (float) _exposureTimeSeconds;
        notifyStatusOnBus();
    }

    public double getMoveTimeSeconds() {
        return moveTimeSeconds;
    }

    public void setMoveTimeSeconds(float _moveTimeSeconds) {
        this.log.info("[ShutterModule] Setting default open time to  " + _moveTimeSeconds + " seconds.");
        this.moveTimeSeconds = _moveTimeSeconds;
        notifyStatusOnBus();
    }

    public double getBladeSetPosition(int index)  {
        return getBladeSet(index).getCurrentPosition();
    }

    /*
     * Moves one bladeSet to the target position. When initialize is set and
     * the bladeSet is not retracting, the target position is limited so that
     * it does not interfere with the other bladeSet.
     */
    public void moveToPosition(int index, float targetPosition, float moveTimeSeconds, boolean initialize) {
        moveToPosition(index, targetPosition, moveTimeSeconds, initialize, false);
    }

    private void moveToPosition(int index, float targetPosition, float moveTimeSeconds, boolean initialize, boolean singleBlade) {
        BladeSet bladeSet = bladeSets.get(index);
        double currentPosition = getBladeSetPosition(index);

       // Any move toward a lower position counts as a retraction and is never limited.
       boolean retractBladeSet = (targetPosition < currentPosition);
       //If not retracting blade
       if(!retractBladeSet && initialize) {
           //Verify  'unretracted' blade position is not-interfering with second blade
           double safeTargetPosition = 1 - getBladeSetPosition(1 - index);
           // The two positions may add up to at most 1. For example, with the other blade at 0.3
           // the limit is 0.7, so a target of 0.9 becomes 0.7.
           if(targetPosition > safeTargetPosition ) {

               this.log.info("[ShutterModule] Unsafe operation, target position modified");
               System.out.println("********* Unsafe operation, target position modified ******* ");
               targetPosition = (float)safeTargetPosition;
               this.log.info("[ShutterModule] currentPosition " + currentPosition + "targetPosition  " + targetPosition );
               System.out.println("ShutterModule: currentPosition " + currentPosition + "targetPosition  " + targetPosition );
           }
       }



        // A new listener is added for each move and removes itself once that move's history is
        // finalized, so listeners do not pile up across moves.
        bladeSet.addMovementHistoryListener(new MovementHistoryListener() {
            @Override
            public void movementHistoryFinalized(MovementHistory history) {
                System.out.println("ShutterModule: movementHistoryFinalized profile size " + history.getMovementProfile().size());
                System.out.println("ShutterModule: movementHistoryFinalized hall tr size " + history.getHallTransitions().size());
                System.out.println("ShutterModule: movementHistoryFinalized status " + history.getStatus());
                sendToStatus(new MovementStatus(index, true, history));
               //Change status to ReadyForAction after a non-initializing move or a single blade move
                if (!initialize || singleBlade) {
                    sendToStatus(new ReadyForActionStatus(true));
                }
                bladeSet.removeMovementHistoryListener(this);
            }

            @Override
            public void movementHistoryUpdated(MovementHistory history) {
                System.out.println("ShutterModule: movementHistoryUpdated");
                //Send the most recent hall transition only.
                int lastIndex = history.getHallTransitions().size() - 1;
                HallTransition transition = history.getHallTransitions().get(lastIndex);
                sendToStatus(new HallTransitionStatus(index,transition));
            }
        });

        //if move blade was called externally, send this status.
        if (singleBlade) {
            sendToStatus(new MoveBladeSetStatus(bladeSet, targetPosition, moveTimeSeconds));
        }

        // The listener and status are in place before the move starts, so no early update is
        // missed.
        bladeSet.moveToPosition(targetPosition, moveTimeSeconds);
    }


    public void moveToPosition(int index, float targetPosition, float moveTimeSeconds) {
        // This marks an externally requested single move: MoveBladeSetStatus is sent, and
        // ReadyForActionStatus follows even though initialize is true.
        moveToPosition(index, targetPosition, moveTimeSeconds, true, true);
    }

    /*
     * This is not thread safe. Another thread can manipulate
     * physical state of shutter that could cause exposure
     *  to occur at unwanted time.
     */
    public void takeImage() throws InterruptedException, IllegalArgumentException {
        takeImage(this.moveTimeSeconds, this.exposureTimeSeconds);
    }

    public void takeExposure(float exposureTimeSeconds) throws InterruptedException, IllegalArgumentException {
        takeImage(this.moveTimeSeconds, exposureTimeSeconds);
    }



    /*
     * Performs an exposure by triggering the shutter open. An end exposure
     * trigger is set using a timer interacting with the other shutter: after
     * exposureTimeSeconds it brings the other shutter to the closed position.
     */
    public void takeImage(int firstBladeSetIndex, float moveTimeSeconds, float exposureTimeSeconds) throws InterruptedException, IllegalArgumentException {

        // The value is in milliseconds and truncated: 10 s gives 10000, and 0.0005 s gives 0.
        final int exposureTime = (int) (1000f * exposureTimeSeconds);
        final int secondBladeSetIndex = 1 - firstBladeSetIndex;
        // This is a Swing timer, so its action runs on the event dispatch thread, not on the
        // caller's thread.
        Timer timer1 = new Timer(exposureTime, new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // With initialize=false the closing blade is not limited against the first one,
                // and its completion sends ReadyForActionStatus.
                moveToPosition(secondBladeSetIndex, 1.0f, moveTimeSeconds, false);
            }
        });
        // The timer fires once; a repeating timer would issue the closing move again.
        timer1.setRepeats(false);
        this.log.info("[ShutterModule] Move bladeSets in  " + moveTimeSeconds + " seconds.");
        this.log.info("[ShutterModule] Taking exposure of " + exposureTimeSeconds + " seconds.");
        //Use to update Gui or scripts
        sendToStatus(new TakeImageStatus(firstBladeSetIndex, moveTimeSeconds, exposureTimeSeconds));

        // The timer is started just before the opening move, so the exposure counts from the start
        // of opening; both moves take moveTimeSeconds.
        timer1.start();

        // The opening move uses initialize=true, so it sends no ReadyForActionStatus; the closing
        // move does.
        moveToPosition(firstBladeSetIndex, 0.0f, moveTimeSeconds, true);


    }

    /* takeImage() determines initial state of shutter blades and
     * provides error checking to keep the shutter from breaking.
     */
    public void takeImage(float moveTimeSeconds, float exposureTimeSeconds) throws InterruptedException, IllegalArgumentException {
        double position0 = getBladeSetPosition(0);
        double position1 = getBladeSetPosition(1);


        // Check for fully closed
        if (isClosed(position0, position1)) {

            // Fully closed: the blade at position 1 moves first
            int firstBladeSetIndex = (position0 < position1) ? 1 : 0;
            takeImage(firstBladeSetIndex, moveTimeSeconds, exposureTimeSeconds);


        } else { //Report error
            // No exception is thrown; the caller gets no signal beyond the log.
            this.log.error("[ShutterModule] Shutter not fully closed.");
            System.out.println("ShutterModule: Shutter not fully closed. ***** ");
        }
    }

    private static boolean isClosed(double position0, double position1) {
        return (Math.abs(position0) < END_TOLERANCE && Math.abs(position1 - 1) < END_TOLERANCE)
                || (Math.abs(position0 - 1) < END_TOLERANCE && Math.abs(position1) < END_TOLERANCE);
    }

    /*
     * Move first blade set to position 0, then the second to position 1
     * after 100 milliseconds.
     */
    public void closeShutter() throws InterruptedException {

        final double position0 = getBladeSetPosition(0);
        final double position1 = getBladeSetPosition(1);

        System.out.println("ShutterModule closeShutter: ***** " + position0 + " " + position1 + " *******");

        // Check for fully closed
        if (isClosed(position0, position1)) {
            System.out.println("Shutter already closed ***** ");
            this.log.info("Shutter already closed");
        } else { // Shutter is partially opened.

            // Find which bladeSet needs to close.
            final int firstBladeSetIndex = (position0 < position1) ? 0 : 1;
            final int secondBladeSetIndex = 1 - firstBladeSetIndex;

            this.log.info("Closing shutter");


            // If one blade is at position 0
            if (position0 == 0 || position1 == 0) {
                // Then just move the other shutter to the closed position
                // in MAXCLOSETIME seconds.
                moveToPosition(secondBladeSetIndex, 1f, (float) MAXCLOSETIME);
            } else {
                // Move both blades in MAXCLOSETIME seconds.
                System.out.println("closeShutter: moveTimeSeconds " + MAXCLOSETIME + " ***** ");
                sendToStatus(new CloseShutterStatus(firstBladeSetIndex, MAXCLOSETIME));
                // The second blade moves on its own thread 100 ms after the first starts; an
                // interruption only cuts the delay short, and the move still happens.
                Thread t = new Thread(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException ie) {
                            System.out.println(ie.getMessage());
                        }
                        // With initialize=false this move is not limited, and its completion sends
                        // ReadyForActionStatus.
                        moveToPosition(secondBladeSetIndex, 1f, (float) MAXCLOSETIME, false);
                    }
                });
                t.start();
                moveToPosition(firstBladeSetIndex, 0f, (float) MAXCLOSETIME, true);


            }
        }
    }
}
