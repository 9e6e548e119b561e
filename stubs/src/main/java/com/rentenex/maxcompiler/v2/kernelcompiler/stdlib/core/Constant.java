// Stand-in for MaxCompiler's constants library: constant variables keep their value.
package com.rentenex.maxcompiler.v2.kernelcompiler.stdlib.core;

import java.util.ArrayList;
import java.util.List;

import com.rentenex.maxcompiler.v2.kernelcompiler.KernelLib;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFEType;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFETypeFactory;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFEVar;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.base._KernelBaseTypes;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.composite.DFEVector;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.composite.DFEVectorType;
import com.rentenex.maxcompiler.v2.utils.Bits;

public class Constant {
	private final KernelLib owner;

	public Constant(KernelLib owner) {
		this.owner = owner;
	}

	public DFEVar var(DFEType type, double value) {
		return _KernelBaseTypes.constant(owner, type, value);
	}

	public DFEVar var(DFEType type, long value) {
		return _KernelBaseTypes.constant(owner, type, value);
	}

	public DFEVar var(DFEType type, Bits value) {
		return _KernelBaseTypes.constant(owner, type, value);
	}

	public DFEVar var(boolean value) {
		return _KernelBaseTypes.constant(owner, DFETypeFactory.dfeBool(), value);
	}

	/** A constant of the type of the smallest unsigned integer that holds it. */
	public DFEVar var(long value) {
		return _KernelBaseTypes.constant(owner, DFETypeFactory.dfeUInt(Math.max(1, 64 - Long.numberOfLeadingZeros(value))), value);
	}

	/** A vector of {@code size} equal constants. */
	public DFEVector<DFEVar> vect(int size, boolean value) {
		return vect(size, var(value));
	}

	public DFEVector<DFEVar> vect(int size, double value) {
		return vect(size, var(value));
	}

	private DFEVector<DFEVar> vect(int size, DFEVar element) {
		List<DFEVar> elements = new ArrayList<DFEVar>(size);
		for (int i = 0; i < size; i++)
			elements.add(element);
		return DFEVectorType.newInstance(elements);
	}

	/** The constant zero of a type. */
	public DFEVar zero(DFEType type) {
		return _KernelBaseTypes.constant(owner, type, new Bits(type.getTotalBits()));
	}

	public DFEVar var(double value) {
		return _KernelBaseTypes.constant(owner, DFETypeFactory.dfeFloat(11, 53), value);
	}
}
