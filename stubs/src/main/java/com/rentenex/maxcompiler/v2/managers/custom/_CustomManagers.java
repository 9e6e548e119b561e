// Stand-in for MaxCompiler's internal access to custom managers.
// The stream behind a link, and the stand-in's own ways for blocks and libraries (networking, MaxelerOS IP)
// to add blocks, ports and streams to a manager.
package com.rentenex.maxcompiler.v2.managers.custom;

import java.util.function.IntSupplier;
import java.util.function.Supplier;

import com.rentenex.maxcompiler.v2.errors.MaxCompilerAPIError;
import com.rentenex.maxeleros.StreamingInterfaceType;
import com.rentenex.maxeleros.StreamingInterfaceTypePull;
import com.rentenex.maxeleros.StreamingInterfaceTypePush;
import com.rentenex.maxeleros.managercompiler.core.Stream;
import com.rentenex.maxeleros.managercompiler.core.WrapperNode;

public class _CustomManagers {
	/** The stand-in's latency of every push and pull interface (stall latency, almost-empty latency). */
	public static final int INTERFACE_LATENCY = 1;

	public static final Supplier<StreamingInterfaceType> PUSH = () -> new StreamingInterfaceTypePush(INTERFACE_LATENCY);
	public static final Supplier<StreamingInterfaceType> PULL = () -> new StreamingInterfaceTypePull(INTERFACE_LATENCY);

	/** The stream a link is an end of: its name, and the ports at its two ends (null for an end not connected). */
	public static Stream streamToImp(DFELink link) {
		if (link == null)
			throw MaxCompilerAPIError.nullParam("link");
		WrapperNode.IODesc source, sink;
		if (link.input) {
			sink = link.port;
			source = link.source != null ? link.source.port : null;
		} else {
			source = link.port;
			sink = link.sinks.isEmpty() ? null : link.sinks.get(0).port;
		}
		return new Stream(link.name, source, sink);
	}

	/**
	 * Adds a block of the stand-in's own (an IP block of a library) to a manager: its ports are the ones made
	 * with {@link #port}, and each must be connected when the manager builds.
	 */
	public static void addBlock(CustomManager manager, String name, String kind) {
		manager.addBlock(name, kind, null);
	}

	/** The input or output end {@code port} of block {@code block} (made on first use); a null width is the other end's. */
	public static DFELink port(CustomManager manager, String block, String port, boolean input, IntSupplier width,
			Supplier<StreamingInterfaceType> interfaceType) {
		return manager.port(block, port, input, width, interfaceType);
	}

	/** A new stream of the manager named {@code name}, of a kind ("to the CPU", ...); names are unique. */
	public static DFELink stream(CustomManager manager, String name, String kind, boolean input, IntSupplier width,
			Supplier<StreamingInterfaceType> interfaceType) {
		return manager.stream(name, kind, input, width, interfaceType);
	}
}
