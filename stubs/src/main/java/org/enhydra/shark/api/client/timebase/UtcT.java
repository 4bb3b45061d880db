// Stand-in for the outside workflow engine (Enhydra Shark), written from its callers.
package org.enhydra.shark.api.client.timebase;

import java.util.Date;

/**
 * A point in time, in milliseconds since 1970.
 */
public class UtcT {

	private final long time;

	/** The inaccuracy and time zone arguments are accepted and not used. */
	public UtcT(long time, int inacclo, short inacchi, short tdf) {
		this.time = time;
	}

	public long getTime() {
		return time;
	}

	public Date getTimestamp() {
		return new Date(time);
	}
}
