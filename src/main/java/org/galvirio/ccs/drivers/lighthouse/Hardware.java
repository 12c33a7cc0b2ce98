package org.galvirio.ccs.drivers.lighthouse;

import java.time.Duration;
import java.time.Instant;
import java.util.Set;

import org.galvirio.ccs.drivers.commons.DriverException;

/**
 * Register-level access to the particle counter: device identity, flags and commands, the
 * record buffer, the data channels, alarms, the clock and the location table.
 */
public interface Hardware {

    void close() throws DriverException;

    String readDeviceModel() throws DriverException;

    int readDeviceMapVersion() throws DriverException;

    Set<DeviceFlag> readDeviceFlags() throws DriverException;

    void writeDeviceCommand(DeviceCommand cmd) throws DriverException;

    int readRecordCount() throws DriverException;

    /** Selects the record that the readRecord* calls return. */
    void writeRecordIndex(int index) throws DriverException;

    Instant readRecordStartTime() throws DriverException;

    Duration readRecordDuration() throws DriverException;

    String readRecordLocation() throws DriverException;

    Set<RecordFlag> readRecordFlags() throws DriverException;

    DataRecord readRecord() throws DriverException;

    ChannelType readChannelType(DataChannel chan) throws DriverException;

    ChannelUnits readChannelUnits(DataChannel chan) throws DriverException;

    double readChannelValue(DataChannel chan) throws DriverException;

    boolean channelIsEnabled(DataChannel chan) throws DriverException;

    void setAlarmThreshold(DataChannel chan, long threshold) throws DriverException;

    long getAlarmThreshold(DataChannel chan) throws DriverException;

    void setAlarmEnable(DataChannel chan, boolean on) throws DriverException;

    boolean alarmIsEnabled(DataChannel chan) throws DriverException;

    /** Sets the device clock, in seconds since the epoch. */
    void setClock(long epochSecond) throws DriverException;

    long getClock() throws DriverException;

    void setDeviceLocationIndex(int index) throws DriverException;

    String getDeviceLocationName() throws DriverException;
}
