// Stand-in for MaxCompiler's fanout block: copies one stream to named outputs, each as wide as the input.
package com.rentenex.maxcompiler.v2.managers.custom.blocks;

import com.rentenex.maxcompiler.v2.errors.MaxCompilerAPIError;
import com.rentenex.maxcompiler.v2.managers.custom.CustomManager;
import com.rentenex.maxcompiler.v2.managers.custom.DFELink;
import com.rentenex.maxcompiler.v2.managers.custom._CustomManagers;

public class Fanout {
	/** The name of the fanout's input port. */
	public static final String INPUT = "input";

	private final CustomManager manager;
	private final String name;

	/** Made by CustomManager.fanout. */
	public Fanout(CustomManager manager, String name) {
		this.manager = manager;
		this.name = name;
	}

	public DFELink getInput() {
		return _CustomManagers.port(manager, name, INPUT, true, null, _CustomManagers.PUSH);
	}

	/** A new output named {@code outputName}. */
	public DFELink addOutput(String outputName) {
		if (outputName == null)
			throw MaxCompilerAPIError.nullParam("name");
		DFELink input = getInput();
		return _CustomManagers.port(manager, name, outputName, false, () -> _CustomManagers.streamToImp(input).getSink().getWidth(), _CustomManagers.PUSH);
	}
}
