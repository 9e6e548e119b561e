// Stand-in for MaxCompiler's older v0 internal access to variables' Photon implementation.
// Besides toImp, these are the stand-in's own ways to make v0 variables of a design.
package com.rentenex.maxcompiler.v0.kernelcompiler.core;

import com.rentenex.maxcompiler.v0.kernelcompiler.types.HWType;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFEType;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.base._KernelBaseTypes;
import com.rentenex.photon.core.VarTyped;

public class _KernelCore {
	/** The Photon variable of a v0 variable: the same one a v2 DFEVar of that node wraps. */
	public static VarTyped toImp(Var var) {
		return var.getImp(null);
	}

	/** As toImp, but a constant without a type first becomes a constant node of {@code type}. */
	public static VarTyped toImp(Var var, DFEType type) {
		return var.getImp(type);
	}

	/** The v0 variable of a node of {@code data}'s kernel. */
	public static Var fromImp(KernelDesignData data, VarTyped imp) {
		return new Var(data, imp);
	}

	/** A constant that takes the type of the typed variable it is used with. */
	public static Var constant(KernelDesignData data, double value) {
		return new Var(data, value);
	}

	/** A variable of {@code type} whose source is connected later. */
	public static VarSourceless sourceless(KernelDesignData data, HWType type) {
		return new VarSourceless(data, (VarTyped) _KernelBaseTypes.toImp(type.getDFEType().newInstance(data.getKernelLib())));
	}
}
