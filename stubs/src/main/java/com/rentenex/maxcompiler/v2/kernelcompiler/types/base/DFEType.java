// Stand-in for MaxCompiler's base kernel type (fixed point, floating point or raw bits).
package com.rentenex.maxcompiler.v2.kernelcompiler.types.base;

import com.rentenex.maxcompiler.v2.errors.MaxCompilerAPIError;
import com.rentenex.maxcompiler.v2.errors.MaxConstantEncodingException;
import com.rentenex.maxcompiler.v2.kernelcompiler.KernelLib;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.KernelType;
import com.rentenex.maxcompiler.v2.utils.Bits;

public abstract class DFEType implements KernelType<DFEVar> {
	@Override
	public boolean isConcreteType() {
		return true;
	}

	@Override
	public DFEVar newInstance(KernelLib owner) {
		return DFEVar.sourceless(owner.getKernel(), this);
	}

	public DFEVar newInstance(KernelLib owner, double value) {
		return DFEVar.constant(owner.getKernel(), this, value);
	}

	public DFEVar newInstance(KernelLib owner, long value) {
		return DFEVar.constant(owner.getKernel(), this, value);
	}

	public DFEVar newInstance(KernelLib owner, boolean value) {
		return DFEVar.constant(owner.getKernel(), this, value);
	}

	@Override
	public DFEVar unpack(DFEVar src) {
		if (src.getType().getTotalBits() != getTotalBits())
			throw new MaxCompilerAPIError("Cannot unpack %d bits into %s", src.getType().getTotalBits(), this);
		return src.reinterpret(this);
	}

	/** A raw constant of this type, which must be as wide. */
	protected Bits checkWidth(Bits raw) {
		if (raw.getWidth() != getTotalBits())
			throw new MaxConstantEncodingException("Raw constant of " + raw.getWidth() + " bits for " + this);
		return raw;
	}

	public boolean isBool() {
		return false;
	}

	public boolean isInt() {
		return false;
	}

	public boolean isUInt() {
		return false;
	}
}
