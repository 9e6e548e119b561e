/*
 * Builds a 32-bit Jenkins one-at-a-time hash as dataflow hardware. The input is split into
 * chunkWidth-bit chunks, and each chunk is mixed into a running state that starts from the seed. A
 * final avalanche step is then applied to that state. The constructor also records the chunk width
 * as a max-file constant named from the device prefix.
 */
package com.rentenex.maxjlibs.hash.functions;

import com.rentenex.maxcompiler.v2.kernelcompiler.KernelLib;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFEType;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFETypeFactory;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFEVar;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.composite.DFEVector;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.composite.DFEVectorType;
import com.rentenex.maxcompiler.v2.managers.DFEManager;

public class JenkinsHash implements HashFunction {
	
	private final KernelLib lib;
	private final int chunkWidth;
	
    public JenkinsHash(KernelLib lib, String devicePrefix) {
    	this(lib, devicePrefix, OCTET_SIZE);
    }

	public JenkinsHash(KernelLib lib, String devicePrefix, int chunkWidth) {
		this.lib = lib;
		this.chunkWidth = chunkWidth;
		
		DFEManager mgr = lib.getKernel().getManager();
		
		mgr.addMaxFileConstant(devicePrefix + "_JenkinsChunkWidth", chunkWidth);
	}

	/**
	 * Hashes x in chunks of chunkWidth bits using the one-at-a-time jenkins hash
	 */
	@Override
	public DFEVar hash(DFEVar x, DFEVar seed) {

		int totalBits = x.getType().getTotalBits();
		// If the input width is not a multiple of chunkWidth, zero bits are prepended at the top,
		// e.g. 20 bits with 8-bit chunks gives padding 4, so 24 bits and 3 chunks.
		if (totalBits % chunkWidth != 0) {
			int padding = chunkWidth - totalBits % chunkWidth;
			x = lib.constant.var(DFETypeFactory.dfeRawBits(padding),0).cat(x);
			totalBits += padding;
		}
		int numChunks = totalBits/chunkWidth;
		
		DFEVector<DFEVar> chunkVector = new DFEVectorType<DFEVar>(DFETypeFactory.dfeUInt(chunkWidth), numChunks).unpack(x);
		
		// The seed is cast to uint32, so every following add and shift works at 32 bits and drops
		// any bits carried or shifted past the top.
		DFEVar h	= seed.cast(getType());
	
		//One-at-a-time jenkins mixing step for each chunk
		for (int j=0; j < numChunks; j++){
			// Pipelining factor 0 turns off automatic pipelining inside the round, so the only
			// register is the explicit pipeline() placed after each round's xor.
			lib.optimization.pushPipeliningFactor(0);
			DFEVar sum = h.add(chunkVector.get(j).cast(getType()));
			DFEVar mixed = sum.add(sum.shiftLeft(10));
			h = lib.optimization.pipeline(mixed.xor(mixed.shiftRight(6)));
			lib.optimization.popPipeliningFactor();
		}

		//finalisation calculation
		lib.optimization.pushPipeliningFactor(0);
		DFEVar shifted = h.add(h.shiftLeft(3));
		DFEVar mixed = shifted.xor(shifted.shiftRight(11));
		h = lib.optimization.pipeline(mixed.add(mixed.shiftLeft(15)));
		lib.optimization.popPipeliningFactor();
			
		return h.cast(getType());
	}

	@Override
	public DFEVar hash(DFEVar x) {
		// The unseeded form hashes with a zero seed of the output type.
		DFEVar init	= lib.constant.var(getType(), 0);
		return hash(x, init);
	}

	@Override
	public DFEType getType() {
		return DFETypeFactory.dfeUInt(32);
	}
}
