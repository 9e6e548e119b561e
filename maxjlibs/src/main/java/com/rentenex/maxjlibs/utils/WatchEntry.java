/*
 * Pairs a kernel object with the name that WatchList later uses to register it for simulation
 * watching.
 */
package com.rentenex.maxjlibs.utils;

import com.rentenex.maxcompiler.v2.kernelcompiler.types.KernelObject;

final class WatchEntry {
	private final String name;
	private final KernelObject<?> object;

	public WatchEntry(KernelObject<?> object, String name) {
		this.name = name;
		this.object = object;
	}

	public final String getName() {
		return name;
	}

	public final KernelObject<?> getObject() {
		return object;
	}
}
