package org.galvirio.ccs.subsystem.refrig;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.galvirio.ccs.bus.ValueNotification;
import org.galvirio.ccs.framework.ConfigurableComponent;
import org.galvirio.ccs.framework.Module;
import org.galvirio.ccs.framework.annotations.ConfigChanger;
import org.galvirio.ccs.subsystem.refrig.data.RefrigChannel;
import org.galvirio.ccs.subsystem.refrig.data.RefrigFullState;
import org.galvirio.ccs.subsystem.refrig.data.RefrigState;
import org.galvirio.ccs.subsystem.refrig.status.RefrigStateStatus;

/**
 * Base of the R2 refrigeration test stands ({@link RefrigTestHdw}, {@link RefrigTestSim}): its
 * channels, read every second and checked against their limits, drive the main and load power and
 * the alarm display. The state word (bit masks, one bit a channel id, below 32) holds the channels
 * within their limits in bits 0 to 15, then {@link #MAIN_POWER}, {@link #LOAD_POWER},
 * {@link #LOAD_TRIP} and {@link #MAIN_TRIP}. It is published as a {@link RefrigStateStatus} at
 * each change, the channels' values as trending data at each tick.
 */
public abstract class RefrigTestR2 extends Module {

    static final int MAIN_POWER = 1 << 16;
    static final int LOAD_POWER = 1 << 17;
    static final int LOAD_TRIP = 1 << 18;
    static final int MAIN_TRIP = 1 << 19;
    static final int CHANNEL_BITS = 0xFFFF;
    static final long UPDATE_PERIOD = 1000;

    /**
     * A channel: its description, units and limits, each with its check (NONE: none, FLAG: the
     * channel's state only, MTRIP: main power trips, LTRIP: load power trips while the load trip is
     * enabled, until the value is back past the limit by the dead band).
     */
    public static class Channel extends ConfigurableComponent {

        private static final Map<String, Integer> checkMap = new HashMap<>();
        static final int CHECK_NONE = 0, CHECK_FLAG = 1, CHECK_MAIN_TRIP = 2, CHECK_LOAD_TRIP = 3;

        static {
            checkMap.put("NONE", CHECK_NONE);
            checkMap.put("FLAG", CHECK_FLAG);
            checkMap.put("MTRIP", CHECK_MAIN_TRIP);
            checkMap.put("LTRIP", CHECK_LOAD_TRIP);
        }

        String description;
        String units;
        String loCheckS, hiCheckS;
        int loCheck = CHECK_FLAG, hiCheck = CHECK_FLAG;
        double limitLo, deadbandLo, limitHi, deadbandHi;
        boolean trippedLo, trippedHi;
        int id;
        double value;
        RefrigTestR2 refg;

        public Channel(String desc, String units, String loCheck, double limitLo, double deadbandLo,
                String hiCheck, double limitHi, double deadbandHi) {
            this.description = desc;
            this.units = units;
            this.loCheckS = loCheck;
            this.limitLo = limitLo;
            this.deadbandLo = deadbandLo;
            this.hiCheckS = hiCheck;
            this.limitHi = limitHi;
            this.deadbandHi = deadbandHi;
        }

        void configure(RefrigTestR2 refg, int id) {
            this.refg = refg;
            this.id = id;
            Integer lo = checkMap.get(loCheckS.toUpperCase()), hi = checkMap.get(hiCheckS.toUpperCase());
            if (lo == null || hi == null) {
                log.error("Invalid limit check (" + loCheckS + ", " + hiCheckS + ") for " + getName());
            }
            loCheck = lo == null ? CHECK_FLAG : lo;
            hiCheck = hi == null ? CHECK_FLAG : hi;
        }

        /** The state word with this channel's limits checked. */
        int checkLimits(int sState) {
            boolean ok = false;
            if (value < limitLo) {
                ok = loCheck == CHECK_NONE;
                sState = trip(sState, loCheck);
                trippedLo = trippedLo || loCheck == CHECK_LOAD_TRIP && (sState & LOAD_TRIP) != 0;
            } else if (value > limitHi) {
                ok = hiCheck == CHECK_NONE;
                sState = trip(sState, hiCheck);
                trippedHi = trippedHi || hiCheck == CHECK_LOAD_TRIP && (sState & LOAD_TRIP) != 0;
            } else {
                ok = true;
                trippedLo = trippedLo && (sState & LOAD_TRIP) != 0 && value < limitLo + deadbandLo;
                trippedHi = trippedHi && (sState & LOAD_TRIP) != 0 && value > limitHi - deadbandHi;
                if (trippedLo || trippedHi) {
                    sState &= ~LOAD_POWER;
                }
            }
            return ok ? sState | (1 << id) : sState;
        }

        private static int trip(int sState, int check) {
            if (check == CHECK_MAIN_TRIP) {
                return sState | MAIN_TRIP;
            } else if (check == CHECK_LOAD_TRIP && (sState & LOAD_TRIP) != 0) {
                return sState & ~LOAD_POWER;
            }
            return sState;
        }

        @ConfigChanger
        public void setLimitLo(double limit) {
            if (limit != limitLo) {
                limitLo = limit;
                refg.loLimChange |= 1 << id;
                refg.limitChanged(getName(), "alarmLow", limit);
            }
        }

        @ConfigChanger
        public void setLimitHi(double limit) {
            if (limit != limitHi) {
                limitHi = limit;
                refg.hiLimChange |= 1 << id;
                refg.limitChanged(getName(), "alarmHigh", limit);
            }
        }
    }

    Channel[] chanData = new Channel[0];
    String configName;
    int state;
    int onlineChans;
    int loLimChange;
    int hiLimChange;
    boolean running;

    public RefrigTestR2(String name, int tickMillis, String configName) {
        super(name, tickMillis);
        this.configName = configName;
    }

    @Override
    public void initModule() {
        initConfiguration();
        initSensors();
        setOutputLines();
        new Timer(getName() + "-update", true).schedule(new TimerTask() {
            @Override
            public void run() {
                readSensors();
                checkLimits();
            }
        }, 0, UPDATE_PERIOD);
    }

    @Override
    public void tick() {
        if (!running) {
            running = true;
            publishState();
        }
        long timeStamp = System.currentTimeMillis();
        List<ValueNotification> trendingValues = new ArrayList<>();
        for (Channel ch : chanData) {
            trendingValues.add(new ValueNotification(ch.getName(), ch.value, timeStamp));
        }
        trendingValues.add(new ValueNotification("state", state, timeStamp));
        publishData(trendingValues);
    }

    @Override
    public void setTickMillis(int value) {
        super.setTickMillis(value);
        publishState();
    }

    /** Enables main power (refused while it is tripped), or disables it. */
    public void setMainPowerEnable(int value) {
        setMainPowerEnable(value, true);
    }

    synchronized void setMainPowerEnable(int value, boolean publish) {
        boolean on = value != 0 && (state & MAIN_TRIP) == 0;
        state = on ? state | MAIN_POWER : state & ~MAIN_POWER;
        setMainPower(on);
        if (publish) {
            publishState();
        }
    }

    public synchronized void setLoadTripEnable(int value) {
        state = value != 0 ? state | LOAD_TRIP : state & ~LOAD_TRIP;
        publishState();
    }

    /** Saves the configuration under the stand's configuration name; the limits are no longer changed. */
    public void saveConfiguration() throws IOException {
        register(configName, "");
        loLimChange = hiLimChange = 0;
        publishState();
    }

    public RefrigFullState getFullState() {
        RefrigFullState status = new RefrigFullState();
        for (Channel ch : chanData) {
            status.addChannel(new RefrigChannel(ch.getName(), ch.description, ch.units, ch.limitLo, ch.limitHi, ch.value));
        }
        status.setRefrigState(new RefrigState(state, getTickMillis(), loLimChange, hiLimChange));
        return status;
    }

    void publishState() {
        sendToStatus(new RefrigStateStatus(new RefrigState(state, getTickMillis(), loLimChange, hiLimChange)));
    }

    void limitChanged(String channel, String limit, double value) {
        publishState();
        getSubsystem().publishMetaData(channel, limit, String.valueOf(value));
    }

    /** Checks the channels' limits; main power goes off at a trip, the load power and display follow. */
    synchronized void checkLimits() {
        int sState = (state | LOAD_POWER) & ~(MAIN_TRIP | CHANNEL_BITS);
        for (Channel ch : chanData) {
            sState = ch.checkLimits(sState);
        }
        int changed = sState ^ state;
        state = sState;
        if (changed == 0) {
            return;
        }
        if ((changed & state & MAIN_TRIP) != 0) {
            setMainPowerEnable(0, false);
        }
        if ((changed & LOAD_POWER) != 0) {
            setLoadPower((state & LOAD_POWER) != 0);
        }
        if ((changed & CHANNEL_BITS) != 0) {
            setDisplay(onlineChans, ~state & CHANNEL_BITS);
        }
        if (running) {
            publishState();
        }
    }

    /** Sets the outputs from the state: main power as its line says, load power, the display. */
    void setOutputLines() {
        setMainPowerEnable(isMainPowerOn() ? 1 : 0, running);
        setLoadPower((state & LOAD_POWER) != 0);
        setDisplay(onlineChans, ~state & CHANNEL_BITS);
    }

    /** Marks the channels of the mask on line or off line. */
    synchronized void setOnline(int mask, boolean online) {
        int prev = onlineChans;
        onlineChans = online ? onlineChans | mask : onlineChans & ~mask;
        if (onlineChans != prev && running) {
            publishState();
        }
    }

    Channel getChannel(int id) {
        return chanData[id];
    }

    int findChannelId(String name) {
        for (Channel ch : chanData) {
            if (ch.getName().equals(name)) {
                return ch.id;
            }
        }
        return -1;
    }

    void reportError(String cName, String pName, Object pValue) throws Exception {
        log.error("Invalid " + pName + " (" + pValue + ") for " + cName);
        throw new Exception();
    }

    /** Finds the channels (and devices, lines) among the module's children and gives them ids. */
    abstract void initConfiguration();

    abstract void initSensors();

    abstract void readSensors();

    abstract void setMainPower(boolean on);

    abstract void setLoadPower(boolean on);

    abstract boolean isMainPowerOn();

    abstract boolean isLoadPowerOn();

    /** Shows the alarms (a bit a channel id) of the channels on line (idem). */
    abstract void setDisplay(int onlineMask, int alarmMask);
}
