// Stand-in for MaxCompiler's complex number: a real and an imaginary variable.
package com.rentenex.maxcompiler.v2.kernelcompiler.types.composite;

import java.util.Arrays;
import java.util.List;

import com.rentenex.maxcompiler.v2.kernelcompiler.Kernel;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.KernelObjectVectorizable;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFEVar;

public class DFEComplex extends KernelObjectVectorizable<DFEComplex, DFEComplex> {
	private final DFEComplexType type;
	private final DFEVar real;
	private final DFEVar imaginary;

	DFEComplex(DFEComplexType type, DFEVar real, DFEVar imaginary) {
		this.type = type;
		this.real = real;
		this.imaginary = imaginary;
	}

	public DFEVar getReal() {
		return real;
	}

	@Override
	public DFEComplexType getType() {
		return type;
	}

	@Override
	public Kernel getKernel() {
		return real.getKernel();
	}

	@Override
	public DFEVar pack() {
		return imaginary.pack().cat(real.pack());
	}

	@Override
	public List<DFEVar> packToList() {
		return Arrays.asList(real.pack(), imaginary.pack());
	}

	@Override
	public DFEComplex connect(DFEComplex src) {
		real.connect(src.real);
		imaginary.connect(src.imaginary);
		return this;
	}
}
