// Stand-in for MaxCompiler's kernel parameters: the name a manager gives a kernel.
package com.rentenex.maxcompiler.v2.kernelcompiler;

import com.rentenex.maxcompiler.v2.managers.DFEManager;

public class KernelParameters {
	private final DFEManager manager;
	private final String name;

	public KernelParameters(DFEManager manager, String name) {
		this.manager = manager;
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public DFEManager getManager() {
		return manager;
	}
}
