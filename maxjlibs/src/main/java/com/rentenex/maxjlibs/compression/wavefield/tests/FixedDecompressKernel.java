package com.rentenex.maxjlibs.compression.wavefield.tests;

import com.rentenex.maxcompiler.v2.kernelcompiler.Kernel;
import com.rentenex.maxcompiler.v2.kernelcompiler.KernelParameters;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFEFix;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFEType;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFEVar;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.composite.DFEVector;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.composite.DFEVectorType;
import com.rentenex.maxjlibs.compression.wavefield.SharedExponentWavefieldCompression;

final class FixedDecompressKernel extends Kernel {

	private static DFEType fixed32Type = dfeFixOffset(32, -16, DFEFix.SignMode.TWOSCOMPLEMENT);
	private static DFEType fixed24Type = dfeFixOffset(24, -16, DFEFix.SignMode.TWOSCOMPLEMENT);
	private static DFEType uint16Type = dfeUInt(16);
	
	protected FixedDecompressKernel(KernelParameters parameters) {
		super(parameters);

		/**
		 * This example uses the wavefield compression to decompress 16-bit values to 32-bit fixed point.
		 */
		SharedExponentWavefieldCompression Comp = new SharedExponentWavefieldCompression(this, 16);

		/**
		 * Each tick four 16-bit compressed values are read and decompressed to 24-bit fixed point values
		 * (8 integer bits, 16 fractional bits), which are then widened to 32 bits:
		 *
		 * {@code uint16[4] in \(\rightarrow\) fixed(32, -16)[4] out}
		 */
		DFEVector <DFEVar> xIn = io.input("x", new DFEVectorType<DFEVar>(uint16Type, 4));
		
		// The 24-bit type matches the type FixedCompressKernel compresses from, so both kernels
		// agree on the compressed format.
		DFEVector<DFEVar> yOut = new DFEVectorType<DFEVar>(fixed24Type, 4).newInstance(this);
		
		// The 8 and 16 match fixed24Type's integer and fractional bits.
		Comp.decompressFixedPointBlock(4, 4, 8, 16, null, xIn.getElementsAsList().toArray(new DFEVar[0]), yOut.getElementsAsList().toArray(new DFEVar[0]));
		
		DFEVector <DFEVar> x = new DFEVectorType<DFEVar>(fixed32Type, 4).newInstance(this);
		
		// Widening to 32 bits keeps the -16 offset, so every 24-bit value fits exactly.
		for (int i = 0; i < x.getSize(); i++)
			x.get(i).connect(yOut.get(i).cast(fixed32Type));

		// The output type equals FixedCompressKernel's input type, so a round trip through both
		// kernels ends in the type it started from.
		io.output("y0", x, x.getType() );
	}
}
