// Stand-in for MaxCompiler's engine interface: a SLiC function of the design.
// It records its parameters and the kernels, scalars, streams, memories and routes it names; the manager checks
// the names when it builds.
package com.rentenex.maxcompiler.v2.managers.engine_interfaces;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import com.rentenex.maxcompiler.v2.errors.MaxCompilerAPIError;

public class EngineInterface {
	public enum Direction { IN_OUT }

	/** Kinds of names an interface uses (the first element of each of getNamesUsed()). */
	public static final String KERNEL = "kernel";
	public static final String SCALAR = "scalar";
	public static final String STREAM = "stream";
	public static final String MEMORY = "memory";
	public static final String ROUTE = "route";

	private final String name;
	private final Set<String> params = new LinkedHashSet<String>();
	private final List<String[]> namesUsed = new ArrayList<String[]>();

	public EngineInterface(String name) {
		if (name == null)
			throw MaxCompilerAPIError.nullParam("name");
		this.name = name;
	}

	public String getName() {
		return name;
	}

	/** {kind, name} or, for a scalar, {SCALAR, scalar name, block name}: the names this interface uses. */
	public List<String[]> getNamesUsed() {
		return namesUsed;
	}

	private void use(String... use) {
		for (String s : use)
			if (s == null)
				throw MaxCompilerAPIError.nullParam("name");
		namesUsed.add(use);
	}

	private static void need(InterfaceParam param, String what) {
		if (param == null)
			throw MaxCompilerAPIError.nullParam(what);
	}

	/** A parameter the CPU passes when it calls the interface. */
	public InterfaceParam addParam(String paramName, CPUTypes type) {
		if (paramName == null || type == null)
			throw MaxCompilerAPIError.nullParam(paramName == null ? "name" : "type");
		if (!params.add(paramName))
			throw new MaxCompilerAPIError("Engine interface '%s' already has a parameter '%s'", name, paramName);
		return new InterfaceParam(paramName);
	}

	public InterfaceParam addConstant(long value) {
		return new InterfaceParam(Long.toString(value));
	}

	/** The number of cycles kernel {@code kernelName} runs for. */
	public void setTicks(String kernelName, InterfaceParam ticks) {
		need(ticks, "ticks");
		use(KERNEL, kernelName);
	}

	public void setScalar(String blockName, String scalarName, InterfaceParam value) {
		need(value, "value");
		use(SCALAR, scalarName, blockName);
	}

	/** The CPU stream {@code streamName} and its size in bytes. */
	public void setStream(String streamName, CPUTypes type, InterfaceParam sizeBytes) {
		need(sizeBytes, "size");
		if (type == null)
			throw MaxCompilerAPIError.nullParam("type");
		use(STREAM, streamName);
	}

	/** The on-card memory stream {@code streamName} reads or writes sizeBytes bytes from address. */
	public void setLMemLinear(String streamName, InterfaceParam address, InterfaceParam sizeBytes) {
		need(address, "address");
		need(sizeBytes, "size");
		use(MEMORY, streamName);
	}

	public void ignoreStream(String streamName) {
		use(STREAM, streamName);
	}

	public void ignoreLMem(String streamName) {
		use(MEMORY, streamName);
	}

	/** Leaves everything this interface does not set unchanged when it is called. */
	public void ignoreAll(Direction direction) {
		if (direction == null)
			throw MaxCompilerAPIError.nullParam("direction");
	}

	/** Routes a fanout to one of its outputs: "<fanout>-><output>". */
	public void route(String route) {
		use(ROUTE, route);
	}
}
