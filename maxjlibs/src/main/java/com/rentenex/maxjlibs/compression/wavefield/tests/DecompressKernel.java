package com.rentenex.maxjlibs.compression.wavefield.tests;

import com.rentenex.maxcompiler.v2.kernelcompiler.Kernel;
import com.rentenex.maxcompiler.v2.kernelcompiler.KernelParameters;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFEType;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFEVar;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.composite.DFEVector;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.composite.DFEVectorType;
import com.rentenex.maxjlibs.compression.wavefield.SharedExponentWavefieldCompression;

final class DecompressKernel extends Kernel {
	/**
	 * 8 exponent bits and 24 mantissa bits, 32 bits per element in total.
	 */
	private static DFEType floatType = dfeFloat(8, 24);
	private static DFEType uint16Type = dfeUInt(16);
	
	protected DecompressKernel(KernelParameters parameters) {
		super(parameters);

		/**
		 * This example uses the wavefield compression to decompress 16-bit values back to floating point values.
		 */
		SharedExponentWavefieldCompression Comp = new SharedExponentWavefieldCompression(this, 16);

		/**
		 * Each tick four 16-bit compressed values are read and four 32-bit floats are produced:
		 *
		 * {@code uint(16)[4] in \(\rightarrow\) float[4] out}
		 */
		DFEVector <DFEVar> x = io.input("x", new DFEVectorType<DFEVar>(uint16Type, 4));

		// y has no source of its own; its elements are passed to decompressFloatBlock as the
		// destination array.
		DFEVector<DFEVar> y = new DFEVectorType<DFEVar>(floatType, 4).newInstance(this);
		
		Comp.decompressFloatBlock(4, 8, x.getElementsAsList().toArray(new DFEVar[0]), y.getElementsAsList().toArray(new DFEVar[0]));

		// The stream type comes from y, so "y0" carries four 32-bit floats per tick.
		io.output("y0", y, y.getType() );
	}
}
