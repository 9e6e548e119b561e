package com.rentenex.maxjlibs.compression.wavefield.tests;

import com.rentenex.maxcompiler.v2.kernelcompiler.Kernel;
import com.rentenex.maxcompiler.v2.kernelcompiler.KernelParameters;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFEFix;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFEType;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFEVar;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.composite.DFEVector;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.composite.DFEVectorType;
import com.rentenex.maxjlibs.compression.wavefield.SharedExponentWavefieldCompression;

final class FixedCompressKernel extends Kernel {
	/**
	 * Offset -16 leaves 16 fractional bits and 8 integer bits including the sign, so values lie
	 * between -128 and just under 128.
	 */
	private static DFEType fixed24Type = dfeFixOffset(24, -16, DFEFix.SignMode.TWOSCOMPLEMENT);
	/**
	 * Same 16 fractional bits as fixed24Type but 16 integer bits.
	 */
	private static DFEType fixed32Type = dfeFixOffset(32, -16, DFEFix.SignMode.TWOSCOMPLEMENT);
	private static DFEType uint16Type = dfeUInt(16);
	
	protected FixedCompressKernel(KernelParameters parameters) {
		super(parameters);

		/**
		 * This example uses the wavefield compression to compress fixed point values to 16-bit values.
		 */
		SharedExponentWavefieldCompression Comp = new SharedExponentWavefieldCompression(this, 16);

		/**
		 * Each tick four signed 32-bit fixed point values with 16 fractional bits are read and four 16-bit compressed values are produced:
		 *
		 * {@code fixed(32, -16)[4] in \(\rightarrow\) uint16[4] out}
		 */
		DFEVector <DFEVar> x = io.input("x", new DFEVectorType<DFEVar>(fixed32Type, 4));
		
		/**
		 * Narrow each input to a 24-bit type with 8 integer bits and 16 fractional bits.
		 */
		DFEVar [] casted = new DFEVar[4];
		// The cast drops 8 integer bits and keeps the fraction, so inputs outside the 24-bit range
		// cannot be represented afterwards.
		for (int i = 0; i < 4; i++)
			casted[i] = x.get(i).cast(fixed24Type);

		DFEVector<DFEVar> y = new DFEVectorType<DFEVar>(uint16Type, 4).newInstance(this);

		/**
		 * Compress the 24-bit fixed point values (8 integer bits, 16 fractional bits) into the 16-bit elements of {@code y}.
		 */
		Comp.compressFixedPointBlock(4, 4, 8, 16, casted, y.getElementsAsList().toArray(new DFEVar[0]));


		/** Output the compressed data from the kernel using the 'y0' stream */
		io.output("y0", y, y.getType() );
	}
}
