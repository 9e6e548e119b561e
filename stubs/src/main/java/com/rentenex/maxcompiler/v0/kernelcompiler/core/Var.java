// Stand-in for MaxCompiler's older v0 variable. It wraps the same Photon VarTyped a v2 DFEVar wraps,
// whose type is a v2 DFEType; getType() gives the v0 view of it. A constant made without a type
// (constant(double)) has no node until it meets a typed variable, whose type it then takes.
package com.rentenex.maxcompiler.v0.kernelcompiler.core;

import com.rentenex.maxcompiler.v0.errors.MaxCompilerAPIError;
import com.rentenex.maxcompiler.v0.kernelcompiler.types.HWType;
import com.rentenex.maxcompiler.v0.kernelcompiler.types.HWTypeFactory;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFEType;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.base._KernelBaseTypes;
import com.rentenex.photon.core.VarTyped;

public class Var {
	private final KernelDesignData data;
	private final VarTyped imp;
	private final double value;

	Var(KernelDesignData data, VarTyped imp) {
		this.data = data;
		this.imp = imp;
		this.value = 0;
	}

	/** A constant without a type. */
	Var(KernelDesignData data, double value) {
		this.data = data;
		this.imp = null;
		this.value = value;
	}

	/** The node; a constant without a type becomes a constant node of {@code type}. */
	VarTyped getImp(DFEType type) {
		if (imp != null)
			return imp;
		if (type == null)
			throw new MaxCompilerAPIError("The constant %s has no type; use it with a typed variable or give it one", value);
		return (VarTyped) _KernelBaseTypes.toImp(_KernelBaseTypes.constant(data.getKernelLib(), type, value));
	}

	/** The type, or null for a constant that has no type yet. */
	public HWType getType() {
		return imp == null ? null : HWTypeFactory.fromDFEType((DFEType) imp.getType());
	}

	/** Records {@code src} as the one source of this variable, which has none yet. */
	public void connect(Var src) {
		if (imp == null)
			throw new MaxCompilerAPIError("Cannot connect a source to a constant");
		if (!imp.setSource(src.getImp((DFEType) imp.getType())))
			throw new MaxCompilerAPIError("Variable of type %s already has a source", getType());
	}
}
