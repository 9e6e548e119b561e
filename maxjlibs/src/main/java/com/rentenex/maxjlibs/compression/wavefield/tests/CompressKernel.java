package com.rentenex.maxjlibs.compression.wavefield.tests;

import com.rentenex.maxcompiler.v2.kernelcompiler.Kernel;
import com.rentenex.maxcompiler.v2.kernelcompiler.KernelParameters;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFEType;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFEVar;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.composite.DFEVector;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.composite.DFEVectorType;
import com.rentenex.maxjlibs.compression.wavefield.SharedExponentWavefieldCompression;

final class CompressKernel extends Kernel {
	/**
	 * dfeFloat(8, 24) is the 32-bit single-precision layout, so each element matches one
	 * CPUTypes.FLOAT value sent by the host.
	 */
	private static DFEType floatType = dfeFloat(8, 24);
	private static DFEType uint16Type = dfeUInt(16);
	
	/**
	 * The stream names "x" and "y0" must match the names the manager uses in getInput and
	 * getOutput when it connects this kernel.
	 */
	protected CompressKernel(KernelParameters parameters) {
		super(parameters);

		/**
		 * This example uses the wavefield compression to compress floating point values to 16-bit values.
		 */
		SharedExponentWavefieldCompression Comp = new SharedExponentWavefieldCompression(this, 16);

		/**
		 * Each tick four 32-bit floats are read and four 16-bit compressed values are produced:
		 *
		 * {@code floatType[4] in \(\rightarrow\) uint16Type[4] out}
		 */
		DFEVector <DFEVar> x = io.input("x", new DFEVectorType<DFEVar>(floatType, 4));

		// y is a plain vector instance, not a stream; compressFloatBlock below assigns its four
		// elements before it is output.
		DFEVector<DFEVar> y = new DFEVectorType<DFEVar>(uint16Type, 4).newInstance(this);

		/**
		 * Compress the float elements of {@code x} into the 16-bit elements of {@code y}.
		 */
		Comp.compressFloatBlock(4, 8, x.getElementsAsList().toArray(new DFEVar[0]), y.getElementsAsList().toArray(new DFEVar[0]));


		/** Output the compressed data from the kernel using the 'y0' stream */
		io.output("y0", y, y.getType() );
	}
}
