package com.rentenex.maxjlibs.io;

import com.rentenex.maxcompiler.v2.kernelcompiler.Kernel;
import com.rentenex.maxcompiler.v2.kernelcompiler.KernelLib;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.KernelObject;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.KernelType;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFEVar;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.composite.DFEVector;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.composite.DFEVectorType;
import com.rentenex.maxcompiler.v2.managers.standard.SimulationManager;
import com.rentenex.maxcompiler.v2.utils.Bits;
import com.rentenex.maxcompiler.v2.utils.MathUtils;

/**
 * Carries a kernel scalar of any width over several 64-bit scalar inputs named prefix_0, prefix_1
 * and so on. setInputDataRaw writes the matching host-side values.
 */
public class MultiScalarInputs {

	/**
	 * Creates inputs for kernels with scalar type that is wider than 64 bits.
	 * @param k Kernel for which inputs should be added.
	 * @param prefix Name prefix of the scalar input.
	 * @param type Scalar type of the input.
	 * @return Instance of kernel object that takes the provided type and is mapped to the scalar input streams.
	 */
	public static <T extends KernelObject<T>> T input(Kernel k, String prefix, KernelType<T> type) {
		int totalBits = type.getTotalBits();
		// One 64-bit scalar input per chunk. A 150-bit type needs ceil(150/64) = 3 inputs.
		int numStreams = MathUtils.ceilDivide(totalBits, 64);
		DFEVar[] scalarVars = new DFEVar[numStreams];
		for (int i = 0; i < numStreams; i++) {
			scalarVars[i] = k.io.scalarInput(prefix + "_" + i, KernelLib.dfeRawBits(64));
		}

		DFEVector<DFEVar> temp = (new DFEVectorType<DFEVar>(KernelLib.dfeRawBits(64), numStreams)).newInstance(k);
		for (int i = 0; i < numStreams; i++)
			temp.get(i).connect(scalarVars[i]);

		// Chunk i holds bits i*64 upward, which is the same split setInputDataRaw uses. The slice
		// keeps the low totalBits and drops the unused top bits of the last chunk.
		return type.unpack(temp.pack().slice(0, totalBits));
	}

	/**
	 * Sets the scalar input of the simulation manager provided.
	 * Requires manager to have MultiScalarInputs.input() instance with given prefix.
	 * Can only be used with SimulationManager instances
	 * @param manager Simulation manager on which the value should be set.
	 * @param prefix Prefix used when instantiating scalar inputs in kernel.
	 * @param value Value to set on the scalar inputs.
	 */
	public static void setInputDataRaw(SimulationManager manager, String prefix, Bits value) {
		// The width of value must equal the kernel type's total bits, so that the count and names
		// of the chunks match those created by input().
		int bitsRemaining = value.getWidth();
		int numStreams = MathUtils.ceilDivide(bitsRemaining, 64);
		for (int i = 0; i < numStreams; i++) {
			if (bitsRemaining >= 64) {
				manager.setScalarInput(prefix + "_" + i, value.getBitsRaw(i * 64, 64));
			} else {
				// Last partial chunk. For 150 bits, chunk 2 gets the 22 remaining bits in its low
				// end and the upper 42 bits are set to zero.
				Bits scalarValue = new Bits(64);
				scalarValue.setBits(0, bitsRemaining, value.getBitsRaw(i * 64, bitsRemaining));
				scalarValue.setOthers(0);
				manager.setScalarInput(prefix + "_" + i, scalarValue);
			}
			bitsRemaining -= 64;
		}
	}
}
