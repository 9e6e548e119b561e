// Stand-in for the networking library's TCP stack versions, each with the number of connections it serves.
package com.rentenex.networking.v1.managers.blocks;

import com.rentenex.maxcompiler.v2.errors.MaxCompilerAPIError;

public enum MaxTCPVersion {
	TCP_4KC_V2(4096, true);

	private final int maxNumConnections;
	private final boolean v2;

	MaxTCPVersion(int maxNumConnections, boolean v2) {
		this.maxNumConnections = maxNumConnections;
		this.v2 = v2;
	}

	/** The number of TCP connections the stack serves. */
	public int getMaxNumConnections() {
		return maxNumConnections;
	}

	/** The smallest stack (of version 2, or not) that serves {@code numConnections} connections. */
	public static MaxTCPVersion fromNumConnections(boolean v2, int numConnections) {
		MaxTCPVersion best = null;
		for (MaxTCPVersion v : values())
			if (v.v2 == v2 && v.maxNumConnections >= numConnections && (best == null || v.maxNumConnections < best.maxNumConnections))
				best = v;
		if (best == null || numConnections < 1)
			throw new MaxCompilerAPIError("No TCP stack%s serves %d connections", v2 ? " of version 2" : "", numConnections);
		return best;
	}
}
