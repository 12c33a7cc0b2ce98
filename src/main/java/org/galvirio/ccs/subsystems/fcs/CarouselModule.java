/*
 * Drives a rotating carousel of filter sockets: it turns a motor to a target angle between 0 and
 * 360 and treats the socket whose standby position equals the current motor position as the one at
 * standby. It then operates that socket's clamps and the carousel latch to take in or let go a
 * filter. Rotation commands block, polling the motor every tickMillis until it stops, and
 * stopMotion raises a flag that the polling loop reads to report an interruption. Each filter
 * change refreshes one shared status object and publishes it to observers under
 * publishedByCarouselOutputName. The motor, latch, clamp actuators and sockets come in through
 * setters and are dereferenced without null checks, and the sibling modules "fliprail" and "main"
 * are looked up by name.
 */
package org.galvirio.ccs.subsystems.fcs;

import java.util.Observable;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.galvirio.ccs.bus.BadCommandException;
import org.galvirio.ccs.bus.CommandReply;
import org.galvirio.ccs.bus.ErrorInCommandExecutionException;
import org.galvirio.ccs.framework.Module;
import org.galvirio.ccs.subsystems.fcs.common.Actuator;
import org.galvirio.ccs.subsystems.fcs.common.Carousel;
import org.galvirio.ccs.subsystems.fcs.common.EngineState;
import org.galvirio.ccs.subsystems.fcs.common.FlipRailState;
import org.galvirio.ccs.subsystems.fcs.common.Latch;
import org.galvirio.ccs.subsystems.fcs.common.ModuleState;
import org.galvirio.ccs.subsystems.fcs.common.Motor;
import org.galvirio.ccs.subsystems.fcs.common.RunningWay;
import org.galvirio.ccs.subsystems.fcs.g1.CarouselSocket;

/**
 * Module to observe and comands the Carousel
 *
 *
 */
public class CarouselModule extends Module implements Carousel {

    private static final long serialVersionUID = -2376279469784152348L;
    /**
     * Source of both the carousel angle and its running state; getPosition and isRotating read it,
     * so nearly every method needs it set first.
     */
    private Motor carouselMotor;
    // clamps X- and X+ opposed to the quarter
    private Actuator clampActuatorXminus;
    private Actuator clampActuatorXplus;
    protected int nbSockets;
    /**
     * Field initializers run while nbSockets is still 0, so this array has length zero until
     * setSockets replaces it.
     */
    private CarouselSocket[] sockets = new CarouselSocket[nbSockets];
    private Latch latch;
    // name used with notifyObservers to publish carousel status.
    public static String publishedByCarouselOutputName = "publishedByCarousel";
    /**
     * Built by initPublishedData; the same instance is refreshed and republished on every change,
     * so observers always receive one shared object.
     */
    private StatusDataPublishedByCarousel publishedByCarousel;
    /**
     * RUNNING only during a rotate call; rotate, stopMotion and initModule set it back to HALTED.
     */
    private volatile ModuleState state = ModuleState.HALTED;
    /**
     * Raised by stopMotion and cleared at the start of each rotation; rotate and
     * moveFilterToStandby read it after the motor stops to tell a stop command from a normal end.
     */
    private boolean stopped = false;

    public CarouselSocket[] getSockets() {
        return sockets;
    }

    public void setSockets(CarouselSocket[] sockets) {
        this.sockets = sockets;
    }

    @Override
    public double getPosition() {
        return carouselMotor.getPosition();
    }

    public Motor getCarouselMotor() {
        return carouselMotor;
    }

    public void setCarouselMotor(Motor engine) {
        this.carouselMotor = engine;
    }

    public Latch getLatch() {
        return latch;
    }

    public void setLatch(Latch latch) {
        this.latch = latch;
    }

    public synchronized ModuleState getState() {
        return state;
    }

    public synchronized void setState(ModuleState state) {
        this.state = state;
    }

    public int getNbSockets() {
        return nbSockets;
    }

    /**
     * Only sizes the status data made by initPublishedData and bounds toString; it does not resize
     * sockets, so set it before initModule and keep it equal to sockets.length.
     */
    public void setNbSockets(int nbSockets) {
        this.nbSockets = nbSockets;
    }

    public Actuator getClampActuatorXminus() {
        return clampActuatorXminus;
    }

    public void setClampActuatorXminus(Actuator clampActuator) {
        this.clampActuatorXminus = clampActuator;
    }

    public Actuator getClampActuatorXplus() {
        return clampActuatorXplus;
    }

    public void setClampActuatorXplus(Actuator clampActuator) {
        this.clampActuatorXplus = clampActuator;
    }

    /**
     * Null when no socket is at standby, which includes any time the motor is running; the cast
     * expects the socket's clamp to be a FilterClampModule.
     */
    public FilterClampModule getClampXminus() {
        if (getSocketAtStandby() == null) {
            return null;
        }
        return (FilterClampModule) getSocketAtStandby().getClampXminus();
    }

    public FilterClampModule getClampXplus() {
        if (getSocketAtStandby() == null) {
            return null;
        }
        return (FilterClampModule) getSocketAtStandby().getClampXplus();
    }

    /**
     * Initializes the published data and sets the state to HALTED.
     */
    @Override
    public void initModule() {
        log.info("[CarouselModule] Initializing the carousel module ");
        // Must run before processUpdate, getStatusData or any filter change, since they all
        // dereference publishedByCarousel.
        initPublishedData();
        setState(ModuleState.HALTED);
    }

    public void initPublishedData() {
        // Sized from nbSockets as it stands at this moment.
        publishedByCarousel = new StatusDataPublishedByCarousel(nbSockets);
    }

    public StatusDataPublishedByCarousel getStatusData() {
        // Refreshes from the current carousel state before handing back the shared instance.
        publishedByCarousel.update(this);
        return publishedByCarousel;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder(getName());
        sb.append("\n Numbers of sockets: ").append(nbSockets);
        // Expects sockets to hold at least nbSockets non-null entries and clampActuatorXminus to
        // be set.
        for (int i = 0; i < nbSockets; i++) {
            sb.append("\n Socket number ").append(i).append(" / ").append(sockets[i].toString());
        }
        sb.append("\nClamps actuator  ").append(clampActuatorXminus.toString()).append("\n");
        return sb.toString();
    }

    @Override
    public void processUpdate(Observable source, ValueUpdate v) {
        // Any update from an observed source causes a full refresh that is rebroadcast to this
        // module's observers; setChanged must come first or Observable.notifyObservers sends
        // nothing.
        publishedByCarousel.update(this);
        setChanged();
        notifyObservers(new ValueUpdate(this, publishedByCarouselOutputName, publishedByCarousel));
    }

    /*
     *
     * return the socket that is in position.	
     * Call this method only if carousel not rotating
     */
    @Override
    public synchronized CarouselSocket getSocketAtStandby() {
        // The position is only trusted while the motor is stopped, so no socket counts as at
        // standby during rotation.
        if (isRotating()) {
            return null;
        }
        for (CarouselSocket socket : sockets) {
            // Exact double equality and first match wins: a motor stopped at 89.999 finds no
            // socket with standby position 90, and the method returns null.
            if (getPosition() == socket.getStandbyPosition()) {
                // position on carousel = position in socket
                return socket;
            }
        }
        return null;
    }

    public synchronized Filter getFilterAtStandby() {
        if (getSocketAtStandby() == null) {
            return null;
        }
        // Null when no socket is at standby; otherwise whatever that socket reports as its filter.
        return getSocketAtStandby().getFilter();
    }

    public synchronized String getFilterInStandbyName() {
        if (getFilterAtStandby() == null) {
            // The placeholder none stands for no filter at standby, including the whole time the
            // carousel is rotating.
            return "none";
        }
        return getFilterAtStandby().getName();

    }

    public boolean isReadyToGrabbeAFilterAtStandby() throws HardwareErrorDetectedException {
        // True only when stopped, with a socket at standby that is empty; an occupied socket gives
        // false, and a HardwareErrorDetectedException from isEmpty propagates.
        if (isRotating()) {
            return false;
        }
        if (getSocketAtStandby() == null) {
            return false;
        }
        if (getSocketAtStandby().isEmpty()) {
            return true;
        } else {
            return false;
        }
    }

    /** Whether the socket at standby holds its filter clamped. */
    public boolean isHoldingFilterAtStandby() {
        CarouselSocket socket = getSocketAtStandby();
        // The short-circuit keeps a missing standby socket from being dereferenced, so this gives
        // false while rotating.
        return socket != null && socket.isClampedOnFilter();
    }

    public boolean isRotating() {
        // Rotation is judged only by the motor's engine state being RUNNING; every other state
        // counts as stopped.
        return carouselMotor.getEngineState().equals(EngineState.RUNNING);
    }

    @Override
    public boolean isAbleToMove() {

        // The flip rail module is found by the name fliprail and its state field read directly;
        // motion is allowed only with the latch unlocked and the flip rail OPEN.
        FlipRailModule fliprail = (FlipRailModule) getModule("fliprail");

        if (!(latch.isLocked()) && fliprail.state.equals(FlipRailState.OPEN)) {
            return true;
        }
        return false;
    }

    public boolean isLocked() {
        return latch.isLocked();
    }

    @Override
    public String stopMotion() {
        String message;
        // Acts only on a running motor; the stopped flag raised here is what the blocking rotate
        // loop reports once the motor halts.
        if (isRotating()) {
            stopped = true;
            message = "Stopping carousel";
            carouselMotor.stop();
            setState(ModuleState.HALTED);
        } else {
            message = "Carousel is already stopped";
        }
        return message;
    }

    @Override
    public String lock() {
        try {
            // Latch command exceptions are logged and swallowed, so callers receive a failure
            // string rather than an exception and must inspect the returned text.
            return latch.lock();
        } catch (BadCommandException ex) {
            Logger.getLogger(CarouselModule.class.getName()).log(Level.SEVERE, null, ex);
        } catch (ErrorInCommandExecutionException ex) {
            Logger.getLogger(CarouselModule.class.getName()).log(Level.SEVERE, null, ex);
        }
        return getName() + " could not be locked";
    }

    @Override
    public String unlock() {
        try {
            // As with lock, a failure comes back as the text could not be unlocked rather than as
            // an exception.
            return latch.unlock();
        } catch (BadCommandException ex) {
            Logger.getLogger(CarouselModule.class.getName()).log(Level.SEVERE, null, ex);
        } catch (ErrorInCommandExecutionException ex) {
            Logger.getLogger(CarouselModule.class.getName()).log(Level.SEVERE, null, ex);
        }
        return getName() + " could not be unlocked";
    }

    @Override
    public String rotate(double angle) throws IllegalArgumentException, BadCommandException {
        // The sign chooses the direction and the magnitude is the travel, while the target wraps
        // into 0 to 360.
        if (angle < -360 || angle > 360) {
            throw new IllegalArgumentException("Please enter an angle between -360 and +360");
        }

        RunningWay way = null;
        double absAngle;
        if (angle >= 0) {
            absAngle = angle;
            way = RunningWay.POSITIVE;
        } else {
            absAngle = -angle;
            way = RunningWay.NEGATIVE;
        }

        // Example: at position 300, rotate(90) targets addAngle(300, 90) = 30 moving POSITIVE by
        // 90; at position 50, rotate(-100) targets 310 moving NEGATIVE by 100.
        double requiredPosition = addAngle(getPosition(), angle);

        return rotate(absAngle, way, requiredPosition);
    }

    /**
     * Blocking core of every rotation: it validates, refuses if already running or unable to move,
     * commands the motor, then polls until the motor leaves RUNNING; the returned text tells
     * completion, a stop command, a halt away from the target or an interrupted wait apart.
     */
    private String rotate(double angle, RunningWay runningWay, double finalPosition) throws BadCommandException, IllegalArgumentException {
        // angle is always positive, runningWay has the sign.
        if (angle < 0 || angle > 360) {
            throw new IllegalArgumentException(getName() + " command rotate accepts angle only between 0 and 360)");
        }
        if (finalPosition < 0 || finalPosition > 360) {
            throw new IllegalArgumentException(getName() + " command rotate accepts finalPosition only between 0 and 360)");
        }

        String message = null;
        // Checked before isAbleToMove, so a carousel that is already moving gets the more specific
        // message.
        if (isRotating()) {
            message = "Carousel is rotating, stop it before sending a new rotate command.";
            log.error(message);
            throw new BadCommandException(message);
        }

        // Add check whether carousel can be rotated  based on status of FlipRailState and Latch
        if (!isAbleToMove()) {
            message = "Carousel is unable to move. Check lock or flip rail.";
            log.error(message);
            throw new BadCommandException(message);
        }

        // Cleared before moving so that a stop issued during an earlier rotation is not reported
        // for this one.
        stopped = false;
        setState(ModuleState.RUNNING);

        // The target goes to the motor before move is issued, since move itself takes only the
        // travel and direction; the reply that follows reaches the caller while this thread
        // blocks.
        getCarouselMotor().setRequiredPosition(finalPosition);
        // Send comment to reply
        sendToReply(new CommandReply("Please wait during carousel rotation...", CommandReply.CommandStatus.OK));

        // Move the carousel      
        carouselMotor.move(angle, runningWay);

        message = "Rotating to required position: " + finalPosition;
        log.info(message);

        // Each pass sleeps tickMillis and rechecks the motor, so a stopMotion from another thread
        // ends the loop once the motor halts.
        while (isRotating()) {
            try {

                log.info("...carousel rotating, please wait.....");
                log.info(getName() + " WAITING TO BE AT REQUIRED POSITION=" + finalPosition);
                log.info(this.state.toString());
                Thread.sleep(tickMillis);
            } // ROLE: sleep during rotation loop but wake up every tickMillis for updates and command stop
            catch (InterruptedException e) {

                // Returns at once, setting the state back to HALTED and keeping the interrupt flag.
                setState(ModuleState.HALTED);
                Thread.currentThread().interrupt();
                return "Sleeping interrupted";

            }
        }
        // Always true once the loop exits; the state returns to HALTED and the verdict comes from
        // an exact comparison of position and target.
        if (!isRotating()) {
            log.info("THREAD=" + Thread.currentThread().getName());
            setState(ModuleState.HALTED);
            log.info("carousel is now stopped.");
            if (getPosition() == finalPosition) {
                message = "Command completed";
                log.info(message);
            } else {
                message = "Command non completed: carousel is not stopped at the required position";
                log.info(message);
            }
        }
        // A stop command overrides either earlier message, even when the carousel happened to halt
        // on its target.
        if (stopped) {
            message = "Command rotate carousel interrupted by command stop";
            log.info(message);
        }

        // Repeats the off-target verdict at error level, only when no stop command was involved.
        if (!stopped && getPosition() != finalPosition) {
            message = "Command non completed: carousel is not stopped at the required position";
            log.error(message);
        }

        return message;
    }

    /*
     * Place your code for regular periodic checks here.
     */
    @Override
    public void tick() {
        // While rotating this always logs none, because getSocketAtStandby returns null then.
        log.info(getName() + ": Filter at standby position : " + getFilterInStandbyName());

    }

    /*
     * Method to put a filter on the socket at standby position
     */
    private void putFilterOnCarousel(Filter filter) throws ErrorInCommandExecutionException, BadCommandException, HardwareErrorDetectedException {
        // Called only by grabbeFilterAtStandby after the clamps are checked; publishing follows
        // the socket update so observers see the new content.
        if (getSocketAtStandby() == null) {
            throw new BadCommandException(getName() + ": there is no socket at standby position to put a filter in.");
        }
        // Put the filter on socket at standby position.
        getSocketAtStandby().putFilterOnSocket(filter);
        // Send update informing others that a filter has been added.
        publishedByCarousel.update(this);
        setChanged();
        notifyObservers(new ValueUpdate(this, publishedByCarouselOutputName, publishedByCarousel));
    }

    public void removeFilterFromCarousel(Filter filter) throws BadCommandException, HardwareErrorDetectedException, ErrorInCommandExecutionException {
        // Checks run in order: non-null argument, a socket at standby, a filter in it, and that
        // filter equal to the argument; any failure leaves the socket unchanged.
        if (filter == null) {
            throw new IllegalArgumentException(getName() + " : removeFilterFromCarousel must have an argument not null");
        }

        if (getSocketAtStandby() == null) {
            throw new BadCommandException(getName() + " : " + " : removeFilterFromCarousel can't remove the filter because there is no socket at standby position");
        }
        if (getSocketAtStandby().getFilter() == null) {
            throw new BadCommandException(getName() + " : " + " : removeFilterFromCarousel can't remove the filter because there is no filter at standby position");
        }
        if (!getSocketAtStandby().getFilter().equals(filter)) {
            throw new BadCommandException(getName() + " : can't remove a filter which is not at standby position");
        }
        getSocketAtStandby().removeFilter();
        // Send update informing others that a filter has been removed.
        publishedByCarousel.update(this);
        setChanged();
        notifyObservers(new ValueUpdate(this, publishedByCarouselOutputName, publishedByCarousel));
    }

    /*
     * Method to get filter position from carousel, 0 if there is no filter
     */
    public double getFilterPosition(Filter filter) {
        // Every socket is compared by reference and the last match wins; 0 is returned when no
        // socket holds the filter.
        double filterPosition = 0.;
        for (int ix = 0; ix < sockets.length; ix++) {
            if (sockets[ix].getFilter() == filter) {
                filterPosition = sockets[ix].getPosition();
            }
        }
        return filterPosition;
    }

    /*
     * Method to get corresponding standby position from carousel
     */
    public double getStandbyPositionForFilter(Filter filter) {
        // Compares by reference and returns on the first match; 0 when no socket holds the filter.
        double position = 0.;
        for (CarouselSocket socket : sockets) {
            if (socket.getFilter() == filter) {
                position = socket.getStandbyPosition();
                return position;
            }
        }
        return position;
    }

    /*
     * Method to get socket number from carousel, 0 if there is no filter
     */
    public int getSocketNumber(Filter filter) {
        // Gives the index in sockets of the last socket holding the filter by reference, or 0 when
        // none does.
        int socketNumber = 0;
        for (int ix = 0; ix < sockets.length; ix++) {
            if (sockets[ix].getFilter() == filter) {
                socketNumber = ix;
            }
        }
        return socketNumber;
    }

    /**
     * Method to move a filter to standby position on the carousel
     * @param filter
     * @return
     * @throws InterruptedException
     */
    protected String moveFilterToStandby(Filter filter) throws InterruptedException, BadCommandException {
        // Requires a filter on the carousel; the steps are unlock if needed, release clamp
        // contact, blocking rotate, engage clamp contact, then lock.
        if (!filter.isOnCarousel()) {
            throw new IllegalArgumentException("filter: " + filter.getName() + " is not on carousel.");
        }

        String message = " [CarouselModule]";
        double finalPosition = getStandbyPositionForFilter(filter);
        // Reads the field directly instead of calling getState.
        if (state == ModuleState.RUNNING) {
            throw new BadCommandException("Carousel is running, stop it before sending a new command.");
        }
        // Already in place: returns without unlocking, rotating or locking.
        if (getPosition() == finalPosition) {
            log.info(filter.getName() + " is at STANDBY position on carousel.");
            return filter.getName() + " is at STANDBY position on carousel.";
        }
        // before rotating: unlock if needed
     
        if (getLatch().isLocked()) {
            log.info("Carousel is locked. Unlocking carousel");
            // unlock's result is ignored; if the latch stays locked, isAbleToMove fails and rotate
            // throws BadCommandException.
            unlock();
        }
       
        // get angle to turn according to the filter position 
        // using angle between  0 and 360 degrees
        double angle = addAngle(getPosition(), getFilterPosition(filter));
        RunningWay runningWay;
        if (angle < 180) {

            // moving the shortest way
            runningWay = RunningWay.NEGATIVE;

        } else {
            angle = 360 - angle;
            runningWay = RunningWay.POSITIVE;
        }
       
        //releasing clamps while rotating the filter
        //As soon as filter is at standby position, clamps are engaged
        releaseClampsContact();
        
      
        // This blocks until the motor stops. Clamps are engaged and the latch locked only when the
        // required position was reached.
        String rotateResult = rotate(angle, runningWay, finalPosition);
        // A stop command, a motor still running after an interrupted wait, or a halt off target
        // each become a BadCommandException carrying rotate's message, so clamps are not engaged
        // and the latch is not locked.
        if (stopped || isRotating() || getPosition() != finalPosition) {
            throw new BadCommandException(getName() + ": " + rotateResult);
        }
        engageClampsContact();

        // lock's text, success or failure, is appended; a failed lock does not throw.
        message += lock();//carousel must be locked at standby position to load filter 
        return message;

    }

    /*
     * Debugging reference to the sockets and filters.
     */
    public void printSockets() {
        // Indexes every entry of sockets, so each must be non-null.
        for (int ix = 0; ix < sockets.length; ix++) {
            log.info("Socket number: " + ix + " socket position: " + sockets[ix].getPosition() + " contains filter: " + (sockets[ix].getFilter() == null ? "none" : sockets[ix].getFilter().getName()));
        }
    }

    /*
     * Method to grabbe a filter from the carousel
     */
    public String grabbeFilterAtStandby(Object filterName) throws BadCommandException, ErrorInCommandExecutionException, HardwareErrorDetectedException {

        // The name is validated by the module registered as main, then cast to String and resolved
        // to a Filter for the overload below, whose result is prefixed with this module's name.
        FcsMainModule fcsMainModule = (FcsMainModule) getModule("main");
        fcsMainModule.controlFilterName(filterName);
        log.info("Filter to move : " + filterName);
        log.info("Filter location : " + fcsMainModule.getFilterByName((String) filterName).getFilterLocation());
        return getName() + grabbeFilterAtStandby(fcsMainModule.getFilterByName((String) filterName));

    }

    /*
     * Method to grabbe a filter from the carousel
     */
    public String grabbeFilterAtStandby(Filter filter) throws BadCommandException, ErrorInCommandExecutionException, HardwareErrorDetectedException {
        if (filter == null) {
            throw new IllegalArgumentException(getName() + ": grabbeFilterAtStandby must receive a non null argument as a filter");

        }
        String ack;
        if (isRotating()) {
            throw new BadCommandException(getName() + ": grabbeFilterAtStandby can't grabbe a filter while rotating");
        }

        if (getSocketAtStandby() == null) {
            throw new BadCommandException(getName() + ": grabbeFilterAtStandby can't be executed because there is no socket at standby position.");
        }

        // Get a updated state of the clamps sensors.
        getSocketAtStandby().updateClampsStateWithSensors();

        if (getSocketAtStandby().isEmpty()) {
            throw new BadCommandException(getName() + ": grabbeFilterAtStandby can't be executed because no filter is detected in socket at standby position.");
        }
        // Grabbing only records the filter in the socket and publishes the change; the clamps must
        // already be clamped on the filter.
        if (getSocketAtStandby().isClampedOnFilter()) {
            // Proceed with grabbing the filter.
            log.info(getName() + ": grabbing " + filter.getName() + " at standby position.");
            putFilterOnCarousel(filter);
            sendToReply(new CommandReply(getName() + ": " + filter.getName() + " is grabbed on carousel.", CommandReply.CommandStatus.OK));
            ack = this.getName() + ": " + filter.getName() + " is grabbed at standby position";
            return ack;
        } else {
            throw new BadCommandException(getName() + ": grabbeFilterAtStandby can't be executed because the clamps are not CLAMPED ON FILTER.");
        }

    }

    /*
     *
     * release filter by user command  
     * Filter should be unclamped after this command according to a collection of states of different components
     */
    public void ungrabbeFilterAtStandby(Filter filter) throws BadCommandException, ErrorInCommandExecutionException, HardwareErrorDetectedException {

        // The socket check comes first, so a null filter with no socket at standby yields
        // BadCommandException rather than IllegalArgumentException.
        if (getSocketAtStandby() == null) {
            throw new BadCommandException("A socket has to be halted at standby position for this operation.");
        }
        if (filter == null) {
            throw new IllegalArgumentException("Filter to ungrabbe should not be null");
        }
        if (!isOnStandby(filter)) {
            throw new BadCommandException(getName() + ": filter has to be at standby position to be ejected");
        }
        if (!getSocketAtStandby().isClampedOnFilter()) {
            throw new BadCommandException(getName() + ": can't ungrabbe filter which is already unclamped.");
        }
        log.debug(getName() + ": ungrabbing " + filter.getName() + " at standby position.");

        // unlockClamps refreshes sensors, unlocks both clamps and removes the filter from the
        // socket with a publish; its exceptions propagate, so no OK reply is sent on failure.
        unlockClamps(filter);
        log.info(getName() + ": socket at standby state : " + getSocketAtStandby().toString());
        // Send response.
        sendToReply(new CommandReply(getName() + ": " + filter.getName() + " is ungrabbed from carousel.", CommandReply.CommandStatus.OK));

    }

    /**
     * Empty here; moveFilterToStandby calls it just before rotating.
     */
    @Override
    public void releaseClampsContact() {
        // To leave free the logic in implementation
    }

    /**
     * Empty here; moveFilterToStandby calls it only after the target position is reached.
     */
    @Override
    public void engageClampsContact() {
        // To leave free implementation to grab filter
    }

    @Override
    public String releaseClamps() throws BadCommandException, ErrorInCommandExecutionException {
        // Requires a socket at standby that is empty and whose clamps report UNCLAMPEDEMPTY.
        if (getSocketAtStandby() == null) {
            throw new BadCommandException("Can't release clamps while a socket is not halted at standby position.");
        }
        // Get a updated state of the clamps sensors.
        getSocketAtStandby().updateClampsStateWithSensors();

        // A HardwareErrorDetectedException from isEmpty is only logged, and execution continues to
        // the UNCLAMPEDEMPTY check.
        try {
            if (!getSocketAtStandby().isEmpty()) {
                throw new BadCommandException("Can't release clamps while a filter is in the socket at standby.");
            }
        } catch (HardwareErrorDetectedException ex) {
            Logger.getLogger(CarouselModule.class.getName()).log(Level.SEVERE, null, ex);
        }
        if (!(getSocketAtStandby().isUnclampedEmpty())) {
            throw new BadCommandException("Can't release clamps when both clamps are not in state UNCLAMPEDEMPTY.");
        }

        // Release the filter.
        // Release the clamps X- and X+.
        log.debug(getName() + ": releasing clampsX- on socket at standby position.");
        // Each clamp of the standby socket is released with the carousel's matching actuator.
        getClampXminus().release(clampActuatorXminus);
        log.debug(getName() + ": releasing clampsX+ on socket at standby position.");
        getClampXplus().release(clampActuatorXplus);
        // Check if the socket is now released.
        if (getSocketAtStandby().isReadyToClamp() == true) {
            return "Clamps are released and ready to clamp again.";
        } else {
            throw new ErrorInCommandExecutionException("Could not release clamps.");
        }

    }

    @Override
    public String unlockClamps(Filter filter) throws BadCommandException, ErrorInCommandExecutionException, HardwareErrorDetectedException {
        if (getSocketAtStandby() == null) {
            throw new BadCommandException("Can't unlock clamps while a socket is not halted at standby position.");
        }
        // Get a updated state of the clamps sensors.
        getSocketAtStandby().updateClampsStateWithSensors();

        // Both clamps must read as clamped on the filter after the sensor refresh.
        if (!(getSocketAtStandby().isClampedOnFilter())) {
            throw new BadCommandException("Can't unlock clamps when a filter is not clamped at standby.");
        }

        // Proceed with unlocking the clamps X- and X+.
        log.debug(getName() + " Unlocking clampX- on socket at standby position.");
        getClampXminus().unlock(clampActuatorXminus);
        log.debug(getName() + " Unlocking clampX+ on socket at standby position.");
        getClampXplus().unlock(clampActuatorXplus);
        // Check if the socket is now unclamped.
        if (getSocketAtStandby().isUnclampedOnFilter() == true) {
            // Remove the filter from the carousel publish update.  		
            log.debug("Just about to remove filter from carousel");
            // removeFilterFromCarousel checks again that the argument is the filter at standby; if
            // not, it throws BadCommandException after the clamps have already been unlocked.
            removeFilterFromCarousel(filter);
            log.debug("Command unlockClamps completed");
            return "Clamps unlocked";
        } else {
            throw new ErrorInCommandExecutionException("Could not unlock filter at standby");
        }
    }

    /**
     * Check whether filter is in standby position
     * @param filter
     * @return 
     */
    public synchronized boolean isOnStandby(Filter filter) {
        // Exact equality; a filter held by no socket gets standby position 0, so this returns true
        // whenever the position is 0.
        if (getPosition() == getStandbyPositionForFilter(filter)) {
            return true;
        }
        return false;
    }

    /*
	 * add angle to current angle in order to return a valid angle between 0 and 360 degrees 
	 */
    public static double addAngle(double angle1, double angle2) {
        // Wraps only once, so the result lies in 0 to 360 for sums from -360 up to 720: 350 plus
        // 20 gives 10, and 10 plus -30 gives 340.
        double angle = (angle1 + angle2);
        if (angle >= 360) {
            angle = angle - 360;
        }
        if (angle < 0) {
            angle = angle + 360;
        }
        return angle;
    }
}
