/*
 * Watches one named input and raises or clears an alarm as its value crosses the configured
 * limits, with hysteresis. processUpdate runs a three-state machine. Leaving OK above highLimit or
 * below lowLimit sets an alarm, and an alarm clears only once the value comes back past its clear
 * level. Each transition calls setAlarm or clearAlarm, which log and broadcast through the
 * subsystem. Limits default to ±Double.MAX_VALUE, so nothing alarms until they are set.
 */
package org.galvirio.ccs.subsystem.common;

import java.util.Observable;

import org.galvirio.ccs.framework.Module;

public class ThresholdMonitor extends Module {

    private static final long serialVersionUID = -8306607108474223745L;

    String input;
    double lowLimit = -Double.MAX_VALUE;
    double highLimit = Double.MAX_VALUE;
    /**
     * Clear levels provide hysteresis; left at their defaults, the alarm limit itself acts as the
     * clear level.
     */
    double lowLimitClear = -Double.MAX_VALUE;
    double highLimitClear = Double.MAX_VALUE;
    State state = State.OK;

    enum State {
        OK, LOW_ALARM, HIGH_ALARM
    }

    public String getInput() {
        return input;
    }

    public void setInput(String input) {
        this.input = input;
    }

    public double getLowLimit() {
        return lowLimit;
    }

    public void setLowLimit(double lowLimit) {
        this.lowLimit = lowLimit;
    }

    public double getHighLimit() {
        return highLimit;
    }

    public void setHighLimit(double highLimit) {
        this.highLimit = highLimit;
    }

    public double getLowLimitClear() {
        return lowLimitClear;
    }

    public void setLowLimitClear(double lowLimitClear) {
        this.lowLimitClear = lowLimitClear;
    }

    public double getHighLimitClear() {
        return highLimitClear;
    }

    public void setHighLimitClear(double highLimitClear) {
        this.highLimitClear = highLimitClear;
    }

    public State getState() {
        return state;
    }

    @Override
    public void processUpdate(Observable source, ValueUpdate update) {
        // Updates for other names are ignored, and a null input never matches.
        if (update.getName().equals(input)) {
            double x = (double) update.getValue();
            switch (state) {
                case OK:
                    if (x > highLimit) {
                        state = State.HIGH_ALARM;
                        setAlarm();
                    } else if (x < lowLimit) {
                        state = State.LOW_ALARM;
                        setAlarm();
                    }
                    break;
                case LOW_ALARM:
                    // Jumping straight from low to high alarm reports a new alarm with no clear in
                    // between.
                    if (x > highLimit) {
                        state = State.HIGH_ALARM;
                        setAlarm();
                    } else if (x > Math.max(lowLimitClear, lowLimit)) {
                        state = State.OK;
                        clearAlarm();
                    }
                    break;
                case HIGH_ALARM:
                    if (x < lowLimit) {
                        state = State.LOW_ALARM;
                        setAlarm();
                    } else if (x < Math.min(highLimitClear, highLimit)) {
                        state = State.OK;
                        clearAlarm();
                    }
                    break;
            }
        }

    }

    protected void setAlarm() {
        // state already holds the new alarm state when the message is built.
        String message = "Alarm " + state + " on " + input;
        log.error(message);
        getSubsystem().broadcastAlarm(message);
    }

    protected void clearAlarm() {
        String message = "Alarm cleared on " + input;
        log.info(message);
        getSubsystem().broadcastAlarmClear(message);
    }

}
