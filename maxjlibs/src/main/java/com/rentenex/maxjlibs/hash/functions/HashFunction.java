package com.rentenex.maxjlibs.hash.functions;

import com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFEType;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFETypeFactory;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFEVar;

/**
 * Hash function interface.
 * getType provides the output type of the hash, and the hash() methods provide the kernel hashing logic
 */
public interface HashFunction {

	int OCTET_SIZE = 8;
	
    /**
     * Hashes a value, assumes a 0 (hex 0) seed
     * @param x DFEVar to hash
     * @return hashed DFEVar
     */
    DFEVar hash(DFEVar x);

    /**
     * Hashes a value, this version uses a seed
     * @param x DFEVar to hash
     * @param seed DFEVar to use as a seed
     * @return hashed DFEVar
     */
    DFEVar hash(DFEVar x, DFEVar seed);

    /**
     * Type of every hash() result; for TrivialHash, an unsigned integer of the width passed to its
     * constructor.
     */
    DFEType getType();

    /**
     * Dummy hash function for the "none", which returns the input cast to the output type
     */
    public static class TrivialHash implements HashFunction {
    	
    	private final int width;

    	public TrivialHash(int width) {
    		this.width = width;
    	}
    	
	    @Override
	    public DFEVar hash(DFEVar x) {
	        return x.cast(getType());
	    }
	    
	    @Override
	    public DFEVar hash (DFEVar a, DFEVar seed) {
	    	// The seed is ignored, so seeded and unseeded calls give the same result for the same
	    	// input.
	    	return hash(a);
	    }
	    
	    @Override
	    public DFEType getType() {
	    	return DFETypeFactory.dfeUInt(width);
	    }
    }
}
