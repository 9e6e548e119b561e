// Stand-in for MaxCompiler's older v0 kernel design data. It lives inside a v2 kernel: v0 variables
// are nodes of that kernel's graph, made through the v2 kernel library it wraps.
package com.rentenex.maxcompiler.v0.kernelcompiler.core;

import com.rentenex.maxcompiler.v2.kernelcompiler.KernelLib;

public class KernelDesignData {
	private final KernelLib owner;

	/** v0 design data whose variables join the graph of {@code owner}'s kernel (the stand-in's own). */
	public KernelDesignData(KernelLib owner) {
		this.owner = owner;
	}

	/** The v2 kernel library that makes this design's nodes (the stand-in's own). */
	public KernelLib getKernelLib() {
		return owner;
	}
}
