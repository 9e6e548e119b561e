/*
 * Collects named kernel objects and, in insertion order, registers each for simulation watching
 * under the prefix joined directly to its name.
 */
package com.rentenex.maxjlibs.utils;

import com.rentenex.maxcompiler.v2.kernelcompiler.types.KernelObject;

import java.util.ArrayList;

public class WatchList {
	private final ArrayList<WatchEntry> entries = new ArrayList<WatchEntry>();

	public void add(KernelObject<?> object, String name) {
		entries.add(new WatchEntry(object, name));
	}

	public void watch(String prefix) {
		for (WatchEntry entry : entries) {
			entry.getObject().simWatch(prefix + entry.getName());
		}
	}
}
