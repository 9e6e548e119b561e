package com.rentenex.maxjlibs.compression.wavefield;

import com.rentenex.maxcompiler.v0.kernelcompiler.core.KernelDesignData;
import com.rentenex.maxcompiler.v0.kernelcompiler.core.Var;
import com.rentenex.maxcompiler.v0.kernelcompiler.core._KernelCore;
import com.rentenex.maxcompiler.v2.kernelcompiler.KernelLib;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFEVar;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.base._KernelBaseTypes;
import com.rentenex.photon.core.VarTyped;

/**
 * WavefieldCompression for kernels written against the v2 API: the blocks take DFEVars and hand them,
 * as the Vars of the same nodes, to the logic of WavefieldCompression. Outputs are DFEVars without a
 * source (e.g. {@code type.newInstance(kernel)} or kernel outputs), which the blocks connect.
 */
public class SharedExponentWavefieldCompression extends WavefieldCompression {

	/**
	 * Kept so that toVar wraps nodes in the same design data that was handed to the superclass.
	 */
	private final KernelDesignData data;

	/**
	 * @param owner Kernel (or kernel library) the compression logic is generated in
	 * @param totalWordBits Number of bits of each compressed word
	 */
	public SharedExponentWavefieldCompression(KernelLib owner, int totalWordBits)
	{
		// The design data is built here and passed to the private constructor, so the superclass
		// and this class share one instance.
		this(new KernelDesignData(owner), totalWordBits);
	}

	private SharedExponentWavefieldCompression(KernelDesignData data, int totalWordBits)
	{
		super(data, totalWordBits);
		this.data = data;
	}

	private Var toVar(DFEVar v)
	{
		// Null passes through as null, which lets optional arguments such as muxSelect or
		// parityError be left out.
		return v == null ? null : _KernelCore.fromImp(data, (VarTyped) _KernelBaseTypes.toImp(v));
	}

	private Var[] toVars(DFEVar[] vs)
	{
		// The result has the same length and order as the input, and null entries stay null.
		Var[] result = new Var[vs.length];
		for(int i=0; i < vs.length; i++)
			result[i] = toVar(vs[i]);
		return result;
	}

	/** @see WavefieldCompression#compressFloatBlock(int, int, Var[], Var[]) */
	public void compressFloatBlock(int numPipes, int blockSize, DFEVar[] inputs, DFEVar[] compressed)
	{
		// Resolves to the superclass overload that takes Var arrays.
		compressFloatBlock(numPipes, blockSize, toVars(inputs), toVars(compressed));
	}

	/** @see WavefieldCompression#decompressFloatBlock(int, int, Var[], Var[]) */
	public void decompressFloatBlock(int numPipes, int blockSize, DFEVar[] inputs, DFEVar[] outputs)
	{
		decompressFloatBlock(numPipes, blockSize, toVars(inputs), toVars(outputs));
	}

	/** @see WavefieldCompression#decompressBlockFullInput(int, int, Var[], Var[], Var) */
	public void decompressBlockFullInput(int numPipes, int blockSize, DFEVar[] inputs, DFEVar[] outputs, DFEVar muxSelect)
	{
		decompressBlockFullInput(numPipes, blockSize, toVars(inputs), toVars(outputs), toVar(muxSelect));
	}

	/** @see WavefieldCompression#compressFixedPointBlock(int, int, int, int, Var[], Var[]) */
	public void compressFixedPointBlock(int numPipes, int blockSize, int integerBits, int fractionBits,
			DFEVar[] inputs, DFEVar[] outputs)
	{
		compressFixedPointBlock(numPipes, blockSize, integerBits, fractionBits, toVars(inputs), toVars(outputs));
	}

	/** @see WavefieldCompression#decompressFixedPointBlock(int, int, int, int, Var, Var[], Var[]) */
	public void decompressFixedPointBlock(int numPipes, int blockSize, int integerBits, int fractionBits,
			DFEVar externalShift, DFEVar[] inputs, DFEVar[] outputs)
	{
		// Calls the overload below with no parity-error output.
		decompressFixedPointBlock(numPipes, blockSize, integerBits, fractionBits, externalShift, inputs, outputs, null);
	}

	/** @see WavefieldCompression#decompressFixedPointBlock(int, int, int, int, Var, Var[], Var[], Var) */
	public void decompressFixedPointBlock(int numPipes, int blockSize, int integerBits, int fractionBits,
			DFEVar externalShift, DFEVar[] inputs, DFEVar[] outputs, DFEVar parityError)
	{
		// Goes on to the superclass overload that takes Vars.
		decompressFixedPointBlock(numPipes, blockSize, integerBits, fractionBits, toVar(externalShift),
				toVars(inputs), toVars(outputs), toVar(parityError));
	}
}
