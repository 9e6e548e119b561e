// Stand-in for MaxCompiler's bridge between kernel variables and their Photon implementation.
// node, constant and sourceless are the stand-in's own ways to make graph nodes.
package com.rentenex.maxcompiler.v2.kernelcompiler.types.base;

import com.rentenex.maxcompiler.v2.kernelcompiler.KernelLib;
import com.rentenex.photon.core.VarTyped;

public class _KernelBaseTypes {
	public static Object toImp(DFEVar var) {
		return var.getImp();
	}

	public static DFEVar fromImp(KernelLib owner, VarTyped imp) {
		return new DFEVar(owner.getKernel(), imp);
	}

	public static DFEVar node(KernelLib owner, String operation, DFEType type, DFEVar... operands) {
		return DFEVar.node(owner.getKernel(), operation, type, operands);
	}

	public static DFEVar constant(KernelLib owner, DFEType type, Object value) {
		return DFEVar.constant(owner.getKernel(), type, value);
	}
}
