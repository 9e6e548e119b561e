// Stand-in for MaxCompiler's HDL test bench of a custom manager.
// It records the data to stream to and from the CPU; runTest() builds the design. HDL simulation needs
// MaxCompiler, so no output can be read.
package com.rentenex.maxcompiler.v2.managers.custom;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.rentenex.maxcompiler.v2.errors.MaxCompilerAPIError;

public class HDLTestBench {
	private final CustomManager manager;
	private final Map<String, List<Long>> fromCPU = new LinkedHashMap<String, List<Long>>();
	private final Map<String, Integer> toCPU = new LinkedHashMap<String, Integer>();
	private final List<String[]> syncs = new ArrayList<String[]>();

	HDLTestBench(CustomManager manager) {
		this.manager = manager;
	}

	public void resetDevice() {
	}

	public void streamFromCPU(String stream, List<Long> data) {
		if (stream == null || data == null)
			throw MaxCompilerAPIError.nullParam(stream == null ? "stream" : "data");
		fromCPU.put(stream, new ArrayList<Long>(data));
	}

	public void streamToCPU(String stream, int items) {
		if (stream == null)
			throw MaxCompilerAPIError.nullParam("stream");
		toCPU.put(stream, items);
	}

	public void syncStreamFromCPU(String stream, int timeout) {
		syncs.add(new String[] { CustomManager.FROM_CPU, stream });
	}

	public void syncStreamToCPU(String stream, int timeout) {
		syncs.add(new String[] { CustomManager.TO_CPU, stream });
	}

	public void setEnableSimGUI(boolean enable) {
	}

	/** Builds the manager's design; the HDL simulation itself needs MaxCompiler. */
	public void runTest() {
		manager.build();
	}

	public List<Long> getOutputData(String stream) {
		throw new UnsupportedOperationException("HDLTestBench.getOutputData(\"" + stream + "\"): HDL simulation needs MaxCompiler");
	}

	/** Checks the stream names against the manager's CPU streams (called when the manager builds). */
	void checkNames() {
		for (String s : fromCPU.keySet())
			manager.checkStream(s, "stream from the CPU", CustomManager.FROM_CPU);
		for (String s : toCPU.keySet())
			manager.checkStream(s, "stream to the CPU", CustomManager.TO_CPU);
		for (String[] s : syncs)
			manager.checkStream(s[1], "stream " + s[0], s[0]);
	}
}
