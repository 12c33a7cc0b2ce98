package org.galvirio.ccs.drivers.lighthouse;

import java.time.Duration;
import java.time.Instant;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import org.galvirio.ccs.drivers.commons.DriverException;

/**
 * A high-level abstraction of the interface to the device.
 *
 */
public class Client {

    private final Hardware hw;
    private final String model;
    private final int registerMapVersion;

    /**
     * Connect to the device; perform basic sanity checks.
     *
     * @param hw hardware interface
     * @throws DriverException on error
     */
    public Client(Hardware hw) throws DriverException {
        this.hw = hw;
        // Read important values.
        model = hw.readDeviceModel();
        registerMapVersion = hw.readDeviceMapVersion();

        // Perform sanity checks.
        for (DataChannel chan: DataChannel.values()) {
            // Is there anything out there, and does it respond as expected?
            hw.readChannelType(chan);
            hw.readChannelUnits(chan);
            // Is the channel enabled?
            if (!hw.channelIsEnabled(chan)) {
                // Every channel must be enabled, or construction fails.
                throw new DriverException("Channel " + chan.getName() + " is not enabled");
            }
        }
    }

    /**
     * Return the device model name.
     *
     * @return device model name
     */
    public String getModel() {
        return model;
    }

    /**
     * Get the register-map version.
     *
     * @return the register-map version
     */
    public int getRegisterMapVersion() {
        return registerMapVersion;
    }

    /**
     * Stop recording.
     *
     * @throws DriverException on error
     */
    public void stopRecording() throws DriverException {
        hw.writeDeviceCommand(DeviceCommand.INSTRUMENT_STOP);
    }

    /**
     * Start recording.
     *
     * @throws DriverException on error
     */
    public void startRecording() throws DriverException {
        hw.writeDeviceCommand(DeviceCommand.INSTRUMENT_START);
    }

    /**
     * Retrieve the data from the instrument's buffer.
     *
     * @param start index of first record to retrieve, or negative to indicate
     * relative to the most-recent record. In particular, -1 is the most-recent
     * record.
     * @param limit maximum number of records to retrieve, or non-positive for
     * no limit
     * @return sequential stream of data records, with older data records
     * preceding newer ones; may be empty
     * @throws DriverException on error
     */
    public Stream<DataRecord> getRecordsByIndex(int start, int limit) throws DriverException {
        // Reading records is refused while the device is recording.
        if (hw.readDeviceFlags().contains(DeviceFlag.RUNNING)) {
            throw new DriverException("Can't read records when the device is running.");
        }
        int nrec = hw.readRecordCount();
        // A negative start counts back from the end. With nrec = 10, start = -1 gives nskip = 9,
        // so only record 9 is returned. Start = -20 clamps to 0, so all records are returned. A
        // start of 10 or more gives an empty stream.
        int nskip = start >= 0 ? start : Math.max(0, nrec + start);
        // A non-positive limit becomes nrec, which can never cut the range short.
        int nlimit = limit > 0 ? limit : nrec;
        try {
            // Records are read from the hardware here, before returning, so that a failed read,
            // which surfaces as a WrapperException whose cause is the DriverException, is caught
            // below.
            return IntStream.range(0, nrec)
                    .skip(nskip)
                    .limit(nlimit)
                    .mapToObj(this::fetchRecord)
                    .collect(Collectors.toList()).stream();
        } catch (WrapperException exc) {
            // The cast holds because WrapperException is only ever constructed from a
            // DriverException.
            throw (DriverException) exc.getCause();
        }
    }

    /**
     * Retrieve the most recent data records.
     *
     * @param threshold only records newer than this threshold will be retrieved
     * @return sequential stream of data records, with newer data records
     * preceding older ones; may be empty
     * @throws DriverException on error
     */
    public Stream<DataRecord> getRecentRecords(Instant threshold) throws DriverException {
        if (hw.readDeviceFlags().contains(DeviceFlag.RUNNING)) {
            throw new DriverException("Can't read records when the device is running.");
        }
        int nrec = hw.readRecordCount();
        try {
            // Records are read newest first, from nrec - 1 down to 0; with nrec = 0 the stream is
            // empty. Reading stops at the first record whose start time is not after the
            // threshold, so no older index is read, even if it is newer than the threshold.
            return takeWhile(
                    IntStream.iterate(nrec - 1, i -> i - 1)  // Decreasing sequence of integers from 'nrec - 1'.
                            .limit(nrec)
                            .mapToObj(this::fetchRecord),
                    rec -> rec.getStartTime().isAfter(threshold))
                    .collect(Collectors.toList()).stream();
        } catch (WrapperException exc) {
            throw (DriverException) exc.getCause();
        }
    }

    /**
     * Clear all records from the instrument's buffer.
     *
     * @throws DriverException on error
     */
    public void clearAllRecords() throws DriverException {
        if (hw.readDeviceFlags().contains(DeviceFlag.RUNNING)) {
            throw new DriverException("Can't clear records when the device is running.");
        }
        hw.writeDeviceCommand(DeviceCommand.CLEAR_DATA_BUFFER);
    }

    /**
     * Set the alarm threshold on an individual data channel.
     *
     * @param chan the channel
     * @param threshold alarm threshold
     * @throws DriverException on error
     */
    public void setAlarmThreshold(DataChannel chan, long threshold) throws DriverException {
        hw.setAlarmThreshold(chan, threshold);
    }

    /**
     * Get the alarm threshold for an individual data channel.
     *
     * @param chan  the channel
     * @return alarm threshold
     * @throws DriverException on error
     */
    public long getAlarmThreshold(DataChannel chan) throws DriverException {
        return hw.getAlarmThreshold(chan);
    }

    /**
     * Enable or disable the alarm on an individual data channel.
     *
     * @param chan the channel
     * @param on {@code true} to enable the alarm, else {@code false} to disable
     * the alarm
     * @throws DriverException on error
     */
    public void setAlarmEnable(DataChannel chan, boolean on) throws DriverException {
        hw.setAlarmEnable(chan, on);
    }

    /**
     * Is the alarm enabled for an individual data channel?
     *
     * @param chan  the channel
     * @return {@code true} if the alarm is enabled
     * @throws DriverException on error
     */
    public boolean alarmIsEnabled(DataChannel chan) throws DriverException {
        return hw.alarmIsEnabled(chan);
    }

    /**
     * Set the device clock, and verify the operation, within the given tolerance.
     *
     * @param tolerance explicit tolerance for clock setting and verification;
     * the device clock is set in whole seconds
     * @throws DriverException on error
     */
    public void setClock(Duration tolerance) throws DriverException {
        // The device clock holds whole seconds, so it may read up to one second behind system
        // time. With tolerance = 2 s and system time 100.7 s, the window is 98.7 s to 102.7 s, and
        // a device reading of 100 s passes. A tolerance under one second can fail from truncation
        // alone.
        hw.setClock(Instant.now().getEpochSecond());
        Instant deviceNow = getClock();
        // The window is centred on a fresh system time taken after the read-back.
        Instant sysLow = Instant.now().minus(tolerance);
        Instant sysHigh = sysLow.plus(tolerance.multipliedBy(2));
        if (deviceNow.isBefore(sysLow) | deviceNow.isAfter(sysHigh)) {
            throw new DriverException(
                    "Can't get device clock within " + tolerance + " of system time.");
        }
    }

    /**
     * Get the device clock.
     *
     * @return the device time
     * @throws DriverException on error
     */
    public Instant getClock() throws DriverException {
        return Instant.ofEpochSecond(hw.getClock());
    }

    private static class WrapperException extends RuntimeException {

        WrapperException(DriverException exc) {
            super(exc);
        }

    }

    // For use within lambda functions, which can't throw checked exceptions.
    // Always use WrapperException to wrap a DriverException, and arrange for
    // callers to unwrap the DriverException.
    private DataRecord fetchRecord(int irec) {
        try {
            // The index must be written before the record is read, because it selects which record
            // readRecord returns.
            hw.writeRecordIndex(irec);
            return hw.readRecord();
        } catch (DriverException exc) {
            throw new WrapperException(exc);
        }
    }

    // Truncate the stream at the first element that fails the predicate.
    private static <T> Stream<T> takeWhile(Stream<T> stream, Predicate<? super T> predicate) {
        return StreamSupport.stream(takeWhile(stream.spliterator(), predicate), false);
    }

    private static <T> Spliterator<T> takeWhile(Spliterator<T> splitr, Predicate<? super T> predicate) {
        return new Spliterators.AbstractSpliterator<T>(splitr.estimateSize(), 0) {
            boolean stillGoing = true;

            @Override
            public boolean tryAdvance(Consumer<? super T> consumer) {
                if (stillGoing) {
                    // An element that fails the predicate is taken from the source but never
                    // passed on. Clearing stillGoing makes every later call return false without
                    // another hardware read.
                    boolean hadNext = splitr.tryAdvance(elem -> {
                        if (predicate.test(elem)) {
                            consumer.accept(elem);
                        } else {
                            stillGoing = false;
                        }
                    });
                    // This returns false for the failing element as well, which ends the stream
                    // there.
                    return hadNext && stillGoing;
                }
                return false;
            }
        };
    }

}
