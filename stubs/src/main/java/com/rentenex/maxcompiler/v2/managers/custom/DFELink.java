// Stand-in for MaxCompiler's manager link: one end of a stream in a custom manager.
// An end is an input (a block input, a stream to the CPU or memory) or an output; input.connect(output) records a stream.
package com.rentenex.maxcompiler.v2.managers.custom;

import java.util.ArrayList;
import java.util.List;
import java.util.function.IntSupplier;
import java.util.function.Supplier;

import com.rentenex.maxcompiler.v2.errors.MaxCompilerAPIError;
import com.rentenex.maxeleros.StreamingInterfaceType;
import com.rentenex.maxeleros.managercompiler.core.WrapperNode;

public class DFELink {
	final CustomManager manager;
	final String name;
	final String description;
	final boolean input;
	final WrapperNode.IODesc port;
	DFELink source;
	final List<DFELink> sinks = new ArrayList<DFELink>();
	private boolean inWidth;

	/** An end named {@code name}; a null width takes the width of the other end once connected. */
	DFELink(CustomManager manager, String name, String description, boolean input, IntSupplier width,
			Supplier<StreamingInterfaceType> interfaceType) {
		this.manager = manager;
		this.name = name;
		this.description = description;
		this.input = input;
		this.port = new WrapperNode.IODesc(width != null ? width : this::otherEndWidth, interfaceType);
	}

	/** Connects this input end to an output end. */
	public void connect(DFELink source) {
		if (source == null)
			throw MaxCompilerAPIError.nullParam("source");
		if (!input)
			throw new MaxCompilerAPIError("%s is an output: it can only be the argument of an input's connect()", description);
		if (source.input)
			throw new MaxCompilerAPIError("%s is an input and cannot feed %s", source.description, description);
		if (source.manager != manager)
			throw new MaxCompilerAPIError("%s and %s belong to different managers", source.description, description);
		if (this.source != null)
			throw new MaxCompilerAPIError("%s is already connected to %s", description, this.source.description);
		this.source = source;
		source.sinks.add(this);
	}

	private int otherEndWidth() {
		DFELink other = input ? source : (sinks.isEmpty() ? null : sinks.get(0));
		if (other == null || inWidth)
			throw new MaxCompilerAPIError("The width of %s is not known until it is connected to a block", description);
		inWidth = true;
		try {
			return other.port.getWidth();
		} finally {
			inWidth = false;
		}
	}

	boolean isConnected() {
		return input ? source != null : !sinks.isEmpty();
	}

	@Override
	public String toString() {
		return description;
	}
}
