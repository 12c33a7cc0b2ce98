/*
 * Simulates a five-slot filter carrousel and a loading truck as a state machine whose states are
 * singleton constants of this class. FilterSim holds the current state and forwards each command
 * to it. The state returns the next state, and FilterSim.setState runs exit on the old state and
 * enter on the new one. The enter methods start timed transitions or rotation ticks through
 * FilterSim's scheduler, and scheduled applies a timed transition only if the state has not
 * changed meanwhile. Carrousel angle, slot, velocity and targets are static, so every FilterSim
 * shares one carrousel.
 */
package org.galvirio.ccs.subsystem.mcm.filtersim;

import java.io.Serializable;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;

import org.galvirio.ccs.subsystem.mcm.data.InvalidStateException;
import org.galvirio.ccs.subsystems.fcs.FcsEnumerations.FilterReadinessState;
import org.galvirio.ccs.subsystems.fcs.FcsEnumerations.FilterState;

public abstract class FilterInternalState implements Serializable {

    private static final long serialVersionUID = -2206710139488554822L;

    /**
     * Both truck moves, to standby and to online, take this long; after each one the next state is
     * entered through a scheduled transition.
     */
    private static final Duration loadingTime = Duration.ofMillis(15000);
    /**
     * Sets the rotation speed: 1000 / 100 gives 10 degrees per second in ROTATING.enter, and it
     * also sets the tick period there.
     */
    private static final Duration rotatingTimePerDegree = Duration.ofMillis(100);

    private static FilterSim.Filter carrouselConfig[] = new FilterSim.Filter[5];
    /**
     * Slot currently aligned within carrouselPositionAccuracy, or -1 while the carrousel lies
     * between slots; it indexes carrouselConfig, so code that reads it as a slot needs it in 0..4.
     */
    private static int carrouselPosition = 0;
    /**
     * Tolerance in degrees used both for slot detection and for arrival at carrouselTarget.
     */
    private static double carrouselPositionAccuracy = 0.3;
    private static double carrouselAngle = 0;
    /**
     * Degrees per second, signed by direction; it is only set nonzero in ROTATING, whose exit
     * resets it.
     */
    private static double carrouselVelocity = 0;
    private static double carrouselTarget = 0;
    private static double degreesPerSlot = 360.0 / 5;
    /**
     * Filter to load once motion ends; NONE means the truck should end empty in ONLINE_NONE.
     */
    private static FilterSim.Filter filterTarget = FilterSim.Filter.NONE;

    private String value;

    /**
     * Lookup from name to state, filled by the constructor. It is declared before the state
     * constants so it already exists when their static initializers register them; placed below
     * them it would still be null during their construction.
     */
    private static Map<String, FilterInternalState> fromValues = new HashMap<>();

    static {
        carrouselConfig[0] = FilterSim.Filter.U;
        carrouselConfig[1] = FilterSim.Filter.G;
        carrouselConfig[2] = FilterSim.Filter.R;
        carrouselConfig[3] = FilterSim.Filter.I;
        carrouselConfig[4] = FilterSim.Filter.Z;
    }

    public synchronized static void setCarrouselTarget(double carrouselTarget) {
        FilterInternalState.carrouselTarget = carrouselTarget;
    }

    public static double getCarrouselTarget() {
        return carrouselTarget;
    }

    public synchronized static void setFilterTarget(FilterSim.Filter filterTarget) {
        FilterInternalState.filterTarget = filterTarget;
    }

    public static FilterSim.Filter getFilterTarget() {
        return filterTarget;
    }

    public synchronized static void setCarrouselVelocity(double carrouselVelocity) {
        FilterInternalState.carrouselVelocity = carrouselVelocity;
    }

    public static double getCarrouselVelocity() {
        return carrouselVelocity;
    }

    public synchronized static void setCarrouselAngle(double carrouselAngle) {
        FilterInternalState.carrouselAngle = carrouselAngle;
    }

    public static double getCarrouselAngle() {
        return carrouselAngle;
    }

    public synchronized static void setCarrouselPosition(int carrouselPosition) {
        FilterInternalState.carrouselPosition = carrouselPosition;
    }

    /**
     * Linear search of the five slots; returns -1 for a filter with no slot, such as Y or NONE,
     * which callers reject with a RuntimeException.
     */
    static int filterSlot(FilterSim.Filter f) {
        for (int i = 0; i < 5; i++) {
            if (carrouselConfig[i] == f) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns null for a name that no state registered, as HashMap.get does.
     */
    public static FilterInternalState valueOf(String name) {
        return fromValues.get(name);
    }

    @Override
    public String toString() {
        return value;
    }

    /**
     * Enum.valueOf throws IllegalArgumentException unless FilterState has a constant spelled
     * exactly like this state's name.
     */
    public FilterState getPublicState() {
        return FilterState.valueOf(toString());
    }

    /**
     * Default for loaded states and ONLINE_NONE; moving and stopped states override it with
     * NOT_READY.
     */
    public FilterReadinessState getPublicReadinessState() {
        return FilterReadinessState.READY;
    }

    // states with constant filter loaded
    public static abstract class LoadedState extends FilterInternalState {

        private static final long serialVersionUID = 1490768556406972031L;

        protected FilterSim.Filter loaded;

        protected LoadedState(String value) {
            super(value);
            // Parses the filter from the state name: index 7 of "ONLINE_U" is "U", so each name
            // must be ONLINE_ plus one letter that matches a Filter constant.
            loaded = FilterSim.Filter.valueOf(value.substring(7, 8));
        }

        /**
         * Asking for the loaded filter returns this, which setState ignores. Any other target
         * unloads first: for R, in slot 2, the carrousel target becomes 2 * 72 = 144 degrees, and
         * MOVING_TRUCKS_TO_STANDBY decides after the loading time whether to rotate. A target of
         * NONE leaves the carrousel target unchanged.
         */
        public FilterInternalState setFilter(FilterSim sim, String filter) {
            FilterSim.Filter target = FilterSim.Filter.valueOf(filter);
            if (target == loaded) {
                return this;
            }
            if (target != FilterSim.Filter.NONE) {
                int slot = filterSlot(target);
                if (slot < 0) {
                    throw new RuntimeException("filter " + filter + " not available");
                }
                setCarrouselTarget(slot * degreesPerSlot);
            }
            setFilterTarget(target);
            return MOVING_TRUCKS_TO_STANDBY;
        }

        public FilterInternalState truckToStandby(FilterSim sim) {
            setFilterTarget(FilterSim.Filter.NONE);
            return MOVING_TRUCKS_TO_STANDBY;
        }
    }

    /**
     * Registers every state under its name, so two states with the same name would leave only the
     * last one in fromValues.
     */
    protected FilterInternalState(String value) {
        this.value = value;
        fromValues.put(value, this);
    }

    /**
     * Runs on a scheduler thread when a timed transition fires. It applies the transition only if
     * the simulator is still in the state that was current when the transition was scheduled. A
     * stop or command in between makes it a no-op; for example, TRUCK_STOPPED ignores a pending
     * loading timer. Being static synchronized, it shares the class lock with the static setters.
     */
    public static synchronized FilterInternalState scheduled(FilterSim sim, FilterInternalState from, FilterInternalState to) {
        if (sim.state != from) {
            sim.getLogger().info("  scheduled, NOP, in " + sim.state + " transition expecting " + from);
            return sim.state;
        }
        sim.getLogger().debug(" scheduled: " + to);
        sim.setState(to);
        return to;
    }

    public ScheduledFuture<FilterInternalState> scheduleTransition(FilterSim sim, Duration delay, FilterInternalState to) {
        return sim.scheduleTransition(delay, to);
    }

    // by default, commands are rejected as invalid in the current state
    public FilterInternalState setFilter(FilterSim sim, String filter) {
        sim.getLogger().error("invalid setFilter command, from state " + this);
        throw new InvalidStateException("FILTER:" + toString(), "setFilter");
    }

    /**
     * Stop leaves states without motion unchanged; moving states override it.
     */
    public FilterInternalState stop(FilterSim sim) {
        return this;
    }

    public FilterInternalState rotateToSlot(FilterSim sim, int slot) {
        sim.getLogger().error("invalid rotateToSlot command, from state " + this);
        throw new InvalidStateException("FILTER:" + toString(), "rotateToSlot");
    }

    public FilterInternalState truckToOnline(FilterSim sim) {
        sim.getLogger().error("invalid truckToOnline command, from state " + this);
        throw new InvalidStateException("FILTER:" + toString(), "truckToOnline");
    }

    public FilterInternalState truckToStandby(FilterSim sim) {
        sim.getLogger().error("invalid truckToStandby command, from state " + this);
        throw new InvalidStateException("FILTER:" + toString(), "truckToStandby");
    }

    /**
     * FilterSim.setState calls enter after the state field changes and exit before it; by default
     * both do nothing.
     */
    public void enter(FilterSim sim) {
    }

    public void exit(FilterSim sim) {
    }

    // for states with continuous evolution
    public void tick(FilterSim sim, Duration delay) {
    }

    public static final FilterInternalState MOVING_TRUCKS_TO_STANDBY = new FilterInternalState("MOVING_TRUCKS_TO_STANDBY") {

        private static final long serialVersionUID = 3547930219242275351L;

        public FilterReadinessState getPublicReadinessState() {
            return FilterReadinessState.NOT_READY;
        }

        // Chooses the next step after the loading time: load directly when the target is already
        // under the truck, rotate when it is elsewhere, or finish empty in ONLINE_NONE when the
        // target is NONE.
        public void enter(FilterSim sim) {
            if (filterTarget != FilterSim.Filter.NONE) {
                if (filterTarget == carrouselConfig[carrouselPosition]) {
                    scheduleTransition(sim, loadingTime, MOVING_TRUCKS_TO_ONLINE);
                } else {
                    scheduleTransition(sim, loadingTime, ROTATING);
                }
            } else {
                scheduleTransition(sim, loadingTime, ONLINE_NONE);
            }
        }

        // Interrupting the truck mid-move leaves it in TRUCK_STOPPED, and scheduled then ignores
        // the pending loading timer.
        public FilterInternalState stop(FilterSim sim) {
            return TRUCK_STOPPED;
        }
    };

    public static final FilterInternalState MOVING_TRUCKS_TO_ONLINE = new FilterInternalState("MOVING_TRUCKS_TO_ONLINE") {

        private static final long serialVersionUID = 3164550830033395946L;

        public FilterReadinessState getPublicReadinessState() {
            return FilterReadinessState.NOT_READY;
        }

        // Requires the carrousel to rest on a slot that holds a filter. The loaded state is found
        // by name, so slot 2, holding R, resolves to ONLINE_R through valueOf after the loading
        // time.
        public void enter(FilterSim sim) {
            if (carrouselPosition < 0) {
                sim.getLogger().error("trying to enter MOVING_TRUCKS_TO_ONLINE state with wrong position " + carrouselAngle);
                throw new RuntimeException("trying to enter MOVING_TRUCKS_TO_ONLINE state with wrong position " + carrouselAngle);
            }
            if (carrouselConfig[carrouselPosition] == FilterSim.Filter.NONE) {
                sim.getLogger().error("trying to enter MOVING_TRUCKS_TO_ONLINE state from empty slot " + carrouselPosition);
                throw new RuntimeException("trying to enter MOVING_TRUCKS_TO_ONLINE state from empty slot " + carrouselPosition);
            }
            FilterInternalState ldState = FilterInternalState.valueOf("ONLINE_" + carrouselConfig[carrouselPosition].toString());
            scheduleTransition(sim, loadingTime, ldState);
        }

        public FilterInternalState stop(FilterSim sim) {
            return TRUCK_STOPPED;
        }
    };

    /**
     * One constant per filter; each anonymous subclass only adds a serialVersionUID and inherits
     * the LoadedState behaviour.
     */
    public static final LoadedState ONLINE_U = new LoadedState("ONLINE_U") {
        private static final long serialVersionUID = -4579270362567461653L;
    };

    public static final LoadedState ONLINE_G = new LoadedState("ONLINE_G") {
        private static final long serialVersionUID = -4579270362567461654L;
    };

    public static final LoadedState ONLINE_R = new LoadedState("ONLINE_R") {
        private static final long serialVersionUID = -4579270362567461655L;
    };

    public static final LoadedState ONLINE_I = new LoadedState("ONLINE_I") {
        private static final long serialVersionUID = -4579270362567461656L;
    };

    public static final LoadedState ONLINE_Z = new LoadedState("ONLINE_Z") {
        private static final long serialVersionUID = -4579270362567461657L;
    };

    /**
     * ONLINE_Y is registered by name, but no slot holds Y, so MOVING_TRUCKS_TO_ONLINE never
     * resolves it from the carrousel.
     */
    public static final LoadedState ONLINE_Y = new LoadedState("ONLINE_Y") {
        private static final long serialVersionUID = -4579270362567461658L;
    };

    public static final FilterInternalState ONLINE_NONE = new FilterInternalState("ONLINE_NONE") {

        private static final long serialVersionUID = 4169622670711024661L;

        // Unlike in LoadedState, no truck move to standby is needed first: if the target's slot is
        // already aligned, loading starts at once; otherwise the carrousel rotates. Asking for
        // NONE keeps this state.
        public FilterInternalState setFilter(FilterSim sim, String filter) {
            FilterSim.Filter target = FilterSim.Filter.valueOf(filter);
            if (target == FilterSim.Filter.NONE) {
                return this;
            }
            int slot = filterSlot(target);
            if (slot < 0) {
                throw new RuntimeException("filter " + filter + " not available");
            }
            setCarrouselTarget(slot * degreesPerSlot);
            setFilterTarget(target);
            if (carrouselPosition == slot) {
                return MOVING_TRUCKS_TO_ONLINE;
            } else {
                return ROTATING;
            }
        }

        // With slot 3 the target becomes 216 degrees, and ROTATING ends in ONLINE_NONE because the
        // filter target is cleared.
        public FilterInternalState rotateToSlot(FilterSim sim, int slot) {
            setCarrouselTarget(slot * degreesPerSlot);
            setFilterTarget(FilterSim.Filter.NONE);
            return ROTATING;
        }

        // Loads whatever filter sits under the current slot; carrouselPosition must be in 0..4
        // here.
        public FilterInternalState truckToOnline(FilterSim sim) {
            setFilterTarget(carrouselConfig[carrouselPosition]);
            return MOVING_TRUCKS_TO_ONLINE;
        }

        // Resumes a still pending filter target 10 ms after entry, making the same choice as
        // MOVING_TRUCKS_TO_STANDBY.
        public void enter(FilterSim sim) {
            if (filterTarget != FilterSim.Filter.NONE) {
                if (filterTarget == carrouselConfig[carrouselPosition]) {
                    scheduleTransition(sim, Duration.ofMillis(10), MOVING_TRUCKS_TO_ONLINE);
                } else {
                    scheduleTransition(sim, Duration.ofMillis(10), ROTATING);
                }
            }
        }

    };

    public static final FilterInternalState CARROUSEL_STOPPED = new FilterInternalState("CARROUSEL_STOPPED") {

        private static final long serialVersionUID = 4210261367736980724L;

        // Reached when a stop catches the carrousel between slots; entering forces the subsystem
        // into engineering mode, and only rotateToSlot moves it on.
        public void enter(FilterSim sim) {
            sim.getSubsystem().switchToEngineeringMode();
        }

        public FilterReadinessState getPublicReadinessState() {
            return FilterReadinessState.NOT_READY;
        }

        public FilterInternalState rotateToSlot(FilterSim sim, int slot) {
            setCarrouselTarget(slot * degreesPerSlot);
            setFilterTarget(FilterSim.Filter.NONE);
            return ROTATING;
        }

    };

    public static final FilterInternalState TRUCK_STOPPED = new FilterInternalState("TRUCK_STOPPED") {

        private static final long serialVersionUID = -3856447430182740780L;

        // A stopped truck also forces engineering mode; either truck command resumes it, and
        // truckToOnline loads the filter under the current slot.
        public void enter(FilterSim sim) {
            sim.getSubsystem().switchToEngineeringMode();
        }

        public FilterReadinessState getPublicReadinessState() {
            return FilterReadinessState.NOT_READY;
        }

        public FilterInternalState truckToOnline(FilterSim sim) {
            setFilterTarget(carrouselConfig[carrouselPosition]);
            return MOVING_TRUCKS_TO_ONLINE;
        }

        public FilterInternalState truckToStandby(FilterSim sim) {
            setFilterTarget(FilterSim.Filter.NONE);
            return MOVING_TRUCKS_TO_STANDBY;
        }

    };

    public static final FilterInternalState ROTATING = new FilterInternalState("ROTATING") {

        private static final long serialVersionUID = 3045706708877965366L;

        public FilterReadinessState getPublicReadinessState() {
            return FilterReadinessState.NOT_READY;
        }

        // Picks the shorter way round: from 0 toward 288 the raw difference of 288 exceeds 180 and
        // becomes -72, so the velocity is negated. The speed is 10 degrees per second and the tick
        // period is 100 / 0.3 / 5, truncated to 66 ms, so each tick moves about 0.66 degrees.
        public void enter(FilterSim sim) {
            double angle = carrouselTarget - carrouselAngle;
            if (angle > 180) {
                angle -= 360;
            }
            if (angle <= -180) {
                angle += 360;
            }
            setCarrouselVelocity(1000.0 / rotatingTimePerDegree.toMillis());
            long mills = (long) (rotatingTimePerDegree.toMillis() / carrouselPositionAccuracy / 5);
            if (angle < 0) {
                setCarrouselVelocity(-carrouselVelocity);
            }
            sim.getLogger().info(" start rotating, goal " + carrouselTarget + " current " + carrouselAngle + " move " + angle);
            sim.getLogger().info("rotating at " + carrouselVelocity + " step " + mills + " millis.");
            sim.scheduleTick(Duration.ofMillis(mills));
        }

        // Zero velocity marks the carrousel at rest once any transition leaves ROTATING.
        public void exit(FilterSim sim) {
            setCarrouselVelocity(0);
        }

        // On a slot, the carrousel drops its target and rests empty in ONLINE_NONE; between slots
        // it goes to CARROUSEL_STOPPED and needs a rotateToSlot.
        public FilterInternalState stop(FilterSim sim) {
            if (carrouselPosition < 0) {
                return CARROUSEL_STOPPED;
            } else {
                setFilterTarget(FilterSim.Filter.NONE);
                return ONLINE_NONE;
            }
        }

        // Each tick advances the angle, wraps it into [0, 360), updates the slot, checks for
        // arrival and overshoot, then schedules the next tick. The chain ends by itself once the
        // state changes, because FilterSim.scheduleTick calls the current state's tick and the
        // default tick does nothing.
        public void tick(FilterSim sim, Duration delay) {
            double ca = carrouselAngle;
            ca += carrouselVelocity * delay.toMillis() / 1000.0;
            if (ca < 0) {
                ca += 360;
            }
            if (ca >= 360) {
                ca -= 360;
            }
            setCarrouselAngle(ca);
            double angle = carrouselTarget - carrouselAngle;
            if (angle > 180) {
                angle -= 360;
            }
            if (angle <= -180) {
                angle += 360;
            }
            // Nearest slot by rounding: 359.8 / 72 rounds to 5 and lies within 0.2 of 360, so the
            // slot becomes 5 % 5 = 0. An angle of 36 rounds to slot 1 but is 36 degrees away from
            // it, so the position becomes -1.
            int closestSlot = (int) Math.round(carrouselAngle / degreesPerSlot);
            if (closestSlot < 0) {
                closestSlot += 5;
            }
            if ((Math.abs(closestSlot * degreesPerSlot - carrouselAngle) < carrouselPositionAccuracy)) {
                // an angle just below 360 rounds to slot 5, which is slot 0
                if (carrouselPosition != closestSlot % 5) {
                    setCarrouselPosition(closestSlot % 5);
                    sim.getLogger().info(" -> slot " + carrouselPosition);
                }
            } else {
                setCarrouselPosition(-1);
            }
            sim.getLogger().debug(carrouselAngle + " " + closestSlot + " " + carrouselPosition);
            // Arrival schedules the end state 10 ms later; any extra transition scheduled while
            // still in ROTATING becomes a no-op in scheduled once the first one has applied.
            if (Math.abs(angle) < carrouselPositionAccuracy) {
                if (filterTarget == FilterSim.Filter.NONE) {
                    scheduleTransition(sim, Duration.ofMillis(10), ONLINE_NONE);
                } else {
                    scheduleTransition(sim, Duration.ofMillis(10), MOVING_TRUCKS_TO_ONLINE);
                }
            }
            // A step of about 0.66 degrees can jump past the ±0.3 window. The sign of angle then
            // opposes the velocity, so the direction reverses at half speed, from 10 to 5 degrees
            // per second, until a step lands inside the window.
            if (angle * carrouselVelocity < 0) {
                sim.getLogger().warn("overshoot!");
                setCarrouselVelocity(-carrouselVelocity / 2);
            }
            sim.scheduleTick(delay);
        }

    };
}
