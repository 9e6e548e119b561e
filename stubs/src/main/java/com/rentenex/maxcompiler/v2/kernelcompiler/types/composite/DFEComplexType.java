// Stand-in for MaxCompiler's complex type: a real and an imaginary part of one type, the real part in the lowest bits.
package com.rentenex.maxcompiler.v2.kernelcompiler.types.composite;

import java.util.Arrays;
import java.util.List;

import com.rentenex.maxcompiler.v2.errors.MaxCompilerAPIError;
import com.rentenex.maxcompiler.v2.errors.MaxConstantEncodingException;
import com.rentenex.maxcompiler.v2.kernelcompiler.KernelLib;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.KernelType;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFEType;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFEVar;
import com.rentenex.maxcompiler.v2.utils.Bits;

public class DFEComplexType implements KernelType<DFEComplex> {
	private final DFEType partType;

	public DFEComplexType(DFEType partType) {
		this.partType = partType;
	}

	public static DFEComplex newInstance(KernelLib owner, DFEVar real, DFEVar imaginary) {
		if (!real.getType().equals(imaginary.getType()))
			throw new MaxCompilerAPIError("Real part " + real.getType() + " and imaginary part " + imaginary.getType() + " differ");
		return new DFEComplex(new DFEComplexType(real.getType()), real, imaginary);
	}

	@Override
	public int getTotalBits() {
		return 2 * partType.getTotalBits();
	}

	@Override
	public boolean isConcreteType() {
		return true;
	}

	@Override
	public DFEComplex newInstance(KernelLib owner) {
		return new DFEComplex(this, partType.newInstance(owner), partType.newInstance(owner));
	}

	@Override
	public DFEComplex unpack(DFEVar src) {
		int w = partType.getTotalBits();
		if (src.getType().getTotalBits() != 2 * w)
			throw new MaxCompilerAPIError("Cannot unpack %d bits into %s", src.getType().getTotalBits(), this);
		return new DFEComplex(this, partType.unpack(src.slice(0, w)), partType.unpack(src.slice(w, w)));
	}

	/** Encodes a list or array of the real and the imaginary part. */
	@Override
	public Bits encodeConstant(Object value) {
		List<?> parts = value instanceof List ? (List<?>) value : value instanceof Object[] ? Arrays.asList((Object[]) value) : null;
		if (parts == null || parts.size() != 2)
			throw new MaxConstantEncodingException("A complex constant is a real and an imaginary part, not " + value);
		return partType.encodeConstant(parts.get(1)).cat(partType.encodeConstant(parts.get(0)));
	}

	@SuppressWarnings("unchecked")
	@Override
	public <C> C decodeConstant(Bits raw) {
		int w = partType.getTotalBits();
		return (C) Arrays.asList(partType.decodeConstant(raw.getBitsRaw(0, w)), partType.decodeConstant(raw.getBitsRaw(w, w)));
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof DFEComplexType && ((DFEComplexType) o).partType.equals(partType);
	}

	@Override
	public int hashCode() {
		return partType.hashCode() + 7;
	}

	@Override
	public String toString() {
		return "DFEComplexType(" + partType + ")";
	}
}
