// Stand-in for MaxCompiler's debug library: simulation printing, which the stand-in records and does not run.
package com.rentenex.maxcompiler.v2.kernelcompiler.stdlib.core;

import com.rentenex.maxcompiler.v2.kernelcompiler.KernelLib;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFEVar;

public class Debug {
	private final KernelLib owner;

	public Debug(KernelLib owner) {
		this.owner = owner;
	}

	public void simPrintf(String format, Object... args) {
	}

	public void simPrintf(DFEVar condition, String format, Object... args) {
	}
}
