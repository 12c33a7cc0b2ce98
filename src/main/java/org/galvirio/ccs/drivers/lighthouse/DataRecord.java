/*
 * Holds one measurement record (start time, duration, location, status flags and per-channel data)
 * and renders it as a text block framed by "begin record" and "end record".
 */
package org.galvirio.ccs.drivers.lighthouse;

import java.io.Serializable;
import java.time.Duration;
import java.time.Instant;
import java.util.Collections;
import java.util.Formatter;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

public final class DataRecord implements Serializable {

	private static final long serialVersionUID = 1L;

	final Instant startTime;
	final Duration duration;
	final String location;
	final Set<RecordFlag> flags;
	final List<ChannelDatum> channels;

	public DataRecord(Instant startTime, Duration duration, String location, Set<RecordFlag> flags, List<ChannelDatum> channels) {
		this.startTime = startTime;
		this.duration = duration;
		this.location = location;
		this.flags = flags;
		this.channels = channels;
	}

	public Instant getStartTime() {
		return startTime;
	}

	public Duration getDuration() {
		return duration;
	}

	public String getLocation() {
		return location;
	}

	public Set<RecordFlag> getFlags() {
		// The set cannot be changed through this wrapper, but later changes to the set given to
		// the constructor still show through.
		return Collections.unmodifiableSet(flags);
	}

	public Stream<ChannelDatum> getChannels() {
		return channels.stream();
	}

	@Override
	public String toString() {
		Formatter fmt = new Formatter();
		fmt.format("begin record%n");
		fmt.format("    start %s%n", getStartTime().toString());
		// Only whole seconds are printed, so a 59.5 s duration shows as 59.
		fmt.format("    duration %d seconds%n", getDuration().getSeconds());
		fmt.format("    location %s%n", getLocation());
		fmt.format("    status");
		// An empty flag set leaves a bare "status" line.
		getFlags().stream().forEach(flag -> fmt.format(" %s", flag));
		fmt.format("%n");
		// forEachOrdered keeps the channels in list order.
		getChannels().forEachOrdered(datum -> fmt.format("    %s%n", datum));
		fmt.format("end record");
		return fmt.toString();
	}

}
