package com.rentenex.maxjlibs.design;

import com.rentenex.maxcompiler.v2.kernelcompiler.Kernel;
import com.rentenex.maxcompiler.v2.kernelcompiler.KernelFinalizer;
import com.rentenex.maxcompiler.v2.kernelcompiler.KernelLib;
import com.rentenex.maxcompiler.v2.kernelcompiler.stdlib.core.Mem;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.KernelObject;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.KernelType;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFEFix;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFEType;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFEVar;
import com.rentenex.maxcompiler.v2.utils.MathUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/** 
 * @see Mem#romMapped
 */
public class MultiPortMappedROM<T extends KernelObject<T>> extends KernelLib implements KernelFinalizer {
	
	private boolean finalized=false;
	private final int totalSize;
	private final int splitSize;
	private final String namePrefix;
	private final KernelType<T> type;
	
	private final Vector<DFEVar> addresses=new Vector<DFEVar>();
	private final Vector<T> outputs=new Vector<T>();
	private final int numRoms;
	private final KernelLib parent;
	
	/** Returns valid Maxfile name for given port and ROM.
	 * @param namePrefix The prefix to construct a name.
	 * @param addressIndex The (pair) of address to isolate in the memory.
	 * @param romIndex The ROM number.
	 * @return A Maxfile name.
	 */
	public static String getRomName(String namePrefix, int addressIndex, int romIndex) {
		// For example, prefix "w", address index 2 and ROM 1 give "w_02_01". Pairs share one
		// index, that of their first address.
		return namePrefix+String.format("_%02d_%02d", addressIndex, romIndex);
	}
	
	/** Return address offset for given ROM.
	 * @param splitSize The maximum split size for each ROM.
	 * @param romIndex The ROM index for which the offset is requested.
	 * @return ROM address offset.
	 */
	public static int getRomOffset(int splitSize, int romIndex) {
		// For example, splitSize 1024 and ROM 3 give offset 3072.
		return splitSize*romIndex;
	}
	
	/** See {@link #MultiPortMappedROM(KernelLib, String, KernelType, int, int)} 
	 * with splitSize set to the next power of two of totalSize (hence only one ROM
	 * is instantiated) */
	public MultiPortMappedROM(KernelLib owner, String namePrefix, KernelType<T> type, int totalSize) {
		this(owner, namePrefix, type, totalSize, MathUtils.nextPowerOfTwo(totalSize));
	}
	
	/** Constructs a multi-port ROM with a given size constraint and automatically splits it into several ROMs
	 * if specified size is smaller than the total size.
	 * @param owner The owner kernel library.
	 * @param namePrefix The prefix to construct names for ROMs.
	 * @param type The type of data in ROM.
	 * @param totalSize The total size of the ROM.
	 * @param splitSize The maximum split size to automatically split ROM into.
	 */
	public MultiPortMappedROM(KernelLib owner, String namePrefix, KernelType<T> type, int totalSize, int splitSize) {
		super(owner);
		
		if (splitSize==0) throw new RuntimeException("splitSize of 0 not supported");
		if (!MathUtils.isPowerOf2(splitSize))
			throw new RuntimeException("splitSize is "+splitSize+", but it must be a power of 2");

		parent = owner;
		this.namePrefix=namePrefix;
		this.type=type;
		this.totalSize=totalSize;
		this.splitSize=splitSize;
		// For example, totalSize 3000 with splitSize 1024 gives 3 ROMs.
		this.numRoms=(int)Math.ceil((double)totalSize/splitSize);
		
		// ROMs are built only at kernel finalization, once every getOutput call is known.
		owner.getKernel().addKernelFinalizer(this);
	}

	/** Returns an output node for performing lookup(s) using given address.
	 * @param address The address to perform the lookup in.
	 * @return The output node.
	 */
	public T getOutput(DFEVar address) {
		// Returns a placeholder that finalizeKernel connects, so all calls must come before the
		// kernel is finalized.
		T output=type.newInstance(parent);
		
		addresses.add(address);
		outputs.add(output);
		
		return output;
	}
	
	/** Get the name of the ROM for given address pair and ROM index.
	 * @param addressIndex Index of the (pair of) address requested.
	 * @param romIndex Index of the ROM.
	 * @return The Maxfile name of the ROM.
	 */
	public String getRomName(int addressIndex, int romIndex) {
		if (romIndex>=numRoms) throw new RuntimeException("Index "+romIndex+" >= numRoms "+numRoms);
		return getRomName(namePrefix, addressIndex, romIndex);
	}
	
	/**
	 * Returns the address offset of the given ROM.
	 */
	public int getRomOffset(int romIndex) {
		if (romIndex>=numRoms) throw new RuntimeException("Index "+romIndex+" >= numRoms "+numRoms);
		return getRomOffset(splitSize, romIndex);
	}

	/**
	 * @see #getRomName
	 */
	public String getRomNamePrefix() {
		return namePrefix;
	}

	/**
	 * Returns the maximum size of data in a single ROM.
	 */
	public int getMaxSegmentSize() {
		return splitSize;
	}
	
	/**
	 * Returns the number of ROM replicas, one per pair of outputs.
	 */
	public int getNumReplicas() {
		if (!finalized) throw new RuntimeException("Number of replicas unknown until kernel finalized");
		// Each pair of outputs shares one dual-port set, and an odd last one gets its own: 5
		// outputs give 3.
		return (outputs.size()+1)/2;
	}
	
	public int getNumSegments() {
		return numRoms;
	}
	

	/** Actual construction of ROM (connecting nodes etc.). */
	@Override
	public void finalizeKernel(Kernel toFinalize) {
		if (addresses.isEmpty())
			logMsg(this.getClass().getSimpleName()+ " is being instantiated without any addresses");
		
		//
		// Align number of ROMs to a power of 2
		// so that we can easy mux between them
		//
		int romsPowerOf2 = MathUtils.isPowerOf2(numRoms) ? numRoms : MathUtils.nextPowerOfTwo(numRoms);
		// The low bits address inside one ROM; the bits above them pick the ROM.
		DFEFix normAddrT=dfeUInt(MathUtils.bitsToAddress(splitSize));		
		// With a single ROM there are no select bits, and the select is a constant 0.
		DFEType higherAddrT= numRoms<2 ? null : dfeUInt(MathUtils.bitsToAddress(romsPowerOf2));

		int i;
		
		//
		// Pairs of addresses
		//
		for (i=0; i+1<addresses.size(); i+=2) {
			DFEVar address0=addresses.get(i).slice(0, normAddrT.getTotalBits()).cast(normAddrT);
			DFEVar higher0=higherAddrT==null ? constant.var(0) : addresses.get(i).slice(normAddrT.getTotalBits(), higherAddrT.getTotalBits()).cast(higherAddrT);
			
			DFEVar address1=addresses.get(i+1).slice(0, normAddrT.getTotalBits()).cast(normAddrT);
			DFEVar higher1=higherAddrT==null ? constant.var(0) : addresses.get(i+1).slice(normAddrT.getTotalBits(), higherAddrT.getTotalBits()).cast(higherAddrT);
			
			FanoutLimiter lowSig0=new FanoutLimiter(address0.getKernel(), address0, 4);
			FanoutLimiter lowSig1=new FanoutLimiter(address1.getKernel(), address1, 4);
			
			List<T> currSliceOut0 = new ArrayList<T>(romsPowerOf2);
			List<T> currSliceOut1 = new ArrayList<T>(romsPowerOf2);
			
			// Figure the last size
			int lastSize=totalSize;
						
			//
			// at least one ROM is always true
			//			
			for (int k=0; k<numRoms; k++) {
				// First position has min (splitSize, maxROMs)
				// Last has whatever's left
				int currSize=Math.min(splitSize, lastSize);
				// Sizes fill in order: 3000 with splitSize 1024 gives 1024, 1024 and 952.
				lastSize-=currSize;
				
				DFEType replicaT=dfeUInt(MathUtils.bitsToAddress(currSize));

				// Every address pair gets its own named copy of each ROM segment, and each copy
				// holds the full contents of its segment.
				String currName=getRomName(i, k);
				Mem.DualPortMemOutputs<T> currSliceResult=mem.romMappedDualPort(currName, lowSig0.get().cast(replicaT), lowSig1.get().cast(replicaT), type, currSize);
				
				currSliceOut0.add(currSliceResult.getOutputA());
				currSliceOut1.add(currSliceResult.getOutputB());
			}
			
			//
			// Make sure the octaves are the same size.
			//
			for (int k=currSliceOut0.size(); k<romsPowerOf2; k++) {
				currSliceOut0.add(currSliceOut0.get(k-1));
				currSliceOut1.add(currSliceOut1.get(k-1));
			}

			//
			// And now select the one we actually need
			//
			T selectedOut0=higherAddrT==null ? currSliceOut0.get(0) : PipelinedMux.mux(higher0, currSliceOut0);
			// Consecutive outputs i and i+1 share the two ports of the same ROMs.
			outputs.get(i).connect(selectedOut0);

			T selectedOut1=higherAddrT==null ? currSliceOut1.get(0) : PipelinedMux.mux(higher1, currSliceOut1);
			outputs.get(i+1).connect(selectedOut1);
		} // For all pairs of addresses

		//
		// Last address, if required
		//
		if (i<addresses.size()) {
			DFEVar address=addresses.get(i).slice(0, normAddrT.getTotalBits()).cast(normAddrT);
			DFEVar higher=higherAddrT==null ? constant.var(0) : addresses.get(i).slice(normAddrT.getTotalBits(), higherAddrT.getTotalBits()).cast(higherAddrT);
			
			FanoutLimiter lowSig=new FanoutLimiter(address.getKernel(), address, 4);
			List<T> currSliceOut = new ArrayList<T>(romsPowerOf2);
			
			// Figure the last size
			int lastSize=totalSize;
						
			for (int k=0; k<numRoms; k++) {
				// First position has Math.min (splitSize, maxROMs)
				// Last has whatever's left
				int currSize=Math.min(splitSize, lastSize);
				lastSize-=currSize;
				DFEType replicaT=dfeUInt(MathUtils.bitsToAddress(currSize));

				String currName=getRomName(i, k);
				currSliceOut.add(mem.romMapped(currName, lowSig.get().cast(replicaT), type, currSize));
			}
						
			//
			// Align the output
			//
			for (int k=currSliceOut.size(); k<romsPowerOf2; k++)
				currSliceOut.add(currSliceOut.get(k-1));

			//
			// And now select the one we actually need
			//
			T selectedOut=higherAddrT==null ? currSliceOut.get(0) : PipelinedMux.mux(higher, currSliceOut);				
			outputs.get(i).connect(selectedOut);
		} // If the last one is left
		
		// getNumReplicas is valid only from this point on.
		finalized=true;
	}

}
