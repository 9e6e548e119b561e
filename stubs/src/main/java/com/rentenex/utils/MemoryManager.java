// Stand-in for the maker's memory manager: hands out regions of on-card memory.
// Regions (in bursts) go to the blocks of a manager one after another, and are logged.
package com.rentenex.utils;

import java.util.LinkedHashMap;
import java.util.Map;

import com.rentenex.maxcompiler.v2.errors.MaxCompilerAPIError;
import com.rentenex.maxcompiler.v2.managers.DFEManager;

public class MemoryManager {
	private final DFEManager manager;
	private final Map<String, long[]> regions = new LinkedHashMap<String, long[]>();
	private long nextBurst;

	public MemoryManager(DFEManager manager) {
		if (manager == null)
			throw MaxCompilerAPIError.nullParam("manager");
		this.manager = manager;
	}

	/** Gives {@code name} the next {@code bursts} bursts; returns the first. (Used by the stand-in's blocks.) */
	public long allocate(String name, long bursts) {
		if (regions.containsKey(name))
			throw new MaxCompilerAPIError("Memory region '%s' is allocated twice", name);
		long base = nextBurst;
		regions.put(name, new long[] { base, bursts });
		nextBurst += bursts;
		return base;
	}

	/** Logs the regions through the manager. */
	public void log() {
		for (Map.Entry<String, long[]> r : regions.entrySet())
			manager.logMsg("Memory region %s: bursts %d to %d", r.getKey(), r.getValue()[0], r.getValue()[0] + r.getValue()[1] - 1);
		manager.logMsg("Memory used: %d bursts", nextBurst);
	}
}
