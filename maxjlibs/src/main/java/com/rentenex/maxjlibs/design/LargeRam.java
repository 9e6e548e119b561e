package com.rentenex.maxjlibs.design;

import com.rentenex.maxcompiler.v2.kernelcompiler.KernelLib;
import com.rentenex.maxcompiler.v2.kernelcompiler.stdlib.core.Mem.DualPortMemOutputs;
import com.rentenex.maxcompiler.v2.kernelcompiler.stdlib.core.Mem.RamPortMode;
import com.rentenex.maxcompiler.v2.kernelcompiler.stdlib.core.Mem.RamPortParams;
import com.rentenex.maxcompiler.v2.kernelcompiler.stdlib.core.Mem.RamWriteMode;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFEFix;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFEType;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFEVar;
import com.rentenex.maxcompiler.v2.utils.MathUtils;

import java.util.ArrayList;

/**
 * A dual-port RAM that can be split into multiple instances by cutting off high bits from the address.
 */
public class LargeRam extends KernelLib {
	private DFEVar outputA, outputB;
	
	private RamPortParams<DFEVar> createPortParams(RamPortMode mode, DFEVar addr, DFEType dataT, DFEVar dataIn, DFEVar write) {
		RamPortParams<DFEVar> ret=mem.makeRamPortParams(mode, addr, dataT);
		if (dataIn!=null) {
			ret=ret.withDataIn(dataIn);
			if (write!=null) ret=ret.withWriteEnable(write);
		}
		return ret;
	}
	
	
	/**
	 * Creates a new large RAM.
	 * 
	 * @param owner The owner to attach the result to.
	 * @param size The size of the memory to create.
	 * @param writeMode The write mode to use.
	 * @param addrA The read address.
	 * @param modeA The mode for the first port.
	 * @param dataInA The optional data to write for the first port.
	 * @param writeA The optional write enable signal for the first port.
	 * @param addrB The read address.
	 * @param modeB The mode for the second port.
	 * @param dataInB The optional data to write for the second port.
	 * @param writeB The optional write enable signal for the second port.
	 * @param splitBits The number of high bits to chop off from the address and generate a multi-way split
	 */
	@SuppressWarnings("null")
	public LargeRam(KernelLib owner, int size, RamWriteMode writeMode,
            DFEVar addrA, RamPortMode modeA, DFEVar dataInA, DFEVar writeA,
            DFEVar addrB, RamPortMode modeB, DFEVar dataInB, DFEVar writeB,
            int splitBits) {
		super(owner);
		
		// A split of 0 would make one block covering the whole address, which this class does not
		// handle.
		if (splitBits==0) throw new RuntimeException("split of 0 not supported. Use traditional interface instead.");
		
		// Sanitize addresses into two parts
		if (addrB==null) throw new RuntimeException("Not implemented");
				
		// The data type comes from port A's input if it is given, otherwise from port B's, so at
		// least one of them must be non-null.
		DFEType dataT=dataInA!=null ? dataInA.getType() : dataInB.getType();
		
		DFEFix fixAddrT=(DFEFix) addrA.getType();
		// The low bits address a word inside a block; the top splitBits bits pick the block.
		DFEFix lowerT=dfeUInt(fixAddrT.getTotalBits()-splitBits);
		DFEFix higherT=dfeUInt(splitBits);
		
		if (!fixAddrT.equals(addrB.getType()))
			throw new RuntimeException("AddressA and addressB should have the same type");
		
		FanoutLimiter lowerAddrA=new FanoutLimiter(this, addrA.slice(0, lowerT.getTotalBits()).cast(lowerT), 4);
		FanoutLimiter higherAddrA=new FanoutLimiter(this, addrA.slice(lowerT.getTotalBits(), higherT.getTotalBits()).cast(higherT), 4);

		FanoutLimiter lowerAddrB=new FanoutLimiter(this, addrB.slice(0, lowerT.getTotalBits()).cast(lowerT), 4);
		FanoutLimiter higherAddrB=new FanoutLimiter(this, addrB.slice(lowerT.getTotalBits(), higherT.getTotalBits()).cast(higherT), 4);

		// Figure out how to split
		int numberOfBlocks=1<<splitBits;
		// For example, size 1000 with splitBits 2 gives 1024>>2 = 256 words per block, and the
		// last block gets 1000-3*256 = 232.
		int maxLength=MathUtils.nextPowerOfTwo(size)>>splitBits;
		int lastLength=size-(numberOfBlocks-1)*maxLength;
		
		ArrayList<DFEVar> outA=new ArrayList<DFEVar>(numberOfBlocks);
		ArrayList<DFEVar> outB=new ArrayList<DFEVar>(numberOfBlocks);

		// Connect actual rams
		FanoutLimiter dataInA_=dataInA==null ? null : new FanoutLimiter(this, dataInA, 4);
		FanoutLimiter dataInB_=dataInB==null ? null : new FanoutLimiter(this, dataInB, 4);
		
		FanoutLimiter writeA_=writeA==null ? null : new FanoutLimiter(this, writeA, 4);
		FanoutLimiter writeB_=writeB==null ? null : new FanoutLimiter(this, writeB, 4);
		
		for (int i=0; i<numberOfBlocks; i++) {
			DFEVar lowA, lowB;
			
			// When the earlier blocks already cover size, the last block is not built. For
			// example, size 600 with splitBits 2 gives 256 per block and a last length of -168.
			if (i==numberOfBlocks-1 && lastLength<=0) continue;
			
			if (i==numberOfBlocks-1) {
				// The last block may be shorter, so its address is narrowed to the width that
				// block needs.
				lowA=lowerAddrA.get().cast(dfeUInt(MathUtils.bitsToAddress(lastLength)));
				lowB=lowerAddrB.get().cast(dfeUInt(MathUtils.bitsToAddress(lastLength)));
			}
			else {
				lowA=lowerAddrA.get();
				lowB=lowerAddrB.get();
			}
			
			
			DFEVar subWriteA, subWriteB;
			
			// Decide write mask
			DFEVar inBlockA=higherAddrA.get().eq(i);
			DFEVar inBlockB=higherAddrB.get().eq(i);

			if (dataInA_==null)
				subWriteA=null;
			else {
				// Without a write enable, any cycle whose address falls in this block writes.
				if (writeA_==null) {
					subWriteA=inBlockA;
				}
				else {
					subWriteA=inBlockA.and(writeA_.get());
				}
			}

			if (dataInB_==null)
				subWriteB=null;
			else {
				if (writeB_==null) {
					subWriteB=inBlockB;
				}
				else {
					subWriteB=inBlockB.and(writeB_.get());
				}
			}
			
			// Check if at the last position we're maybe not full (we already reduce the range)
			if (i==numberOfBlocks-1 && lastLength<maxLength) {
				// Reduce it more!
				if (dataInA_!=null)
					subWriteA=subWriteA.and(lowA.lte(lastLength-1));
				if (dataInB_!=null)
					subWriteB=subWriteB.and(lowB.lte(lastLength-1));
			}
			
			RamPortParams<DFEVar> paramsA=createPortParams(modeA, lowA, dataT,
					dataInA_==null ? null : dataInA_.get(),
					subWriteA
					);
			
			RamPortParams<DFEVar> paramsB=createPortParams(modeB, lowB, dataT,
					dataInB_==null ? null : dataInB_.get(),
					subWriteB
					);
			
			DualPortMemOutputs<DFEVar> res=mem.ramDualPort(i==numberOfBlocks-1 ? lastLength : maxLength, writeMode, paramsA, paramsB);
			
			// Only read ports collect an output per block; write-only ports leave their output
			// null.
			if (modeA.equals(RamPortMode.READ_ONLY) || modeA.equals(RamPortMode.READ_WRITE))
				outA.add(optimization.pipeline(res.getOutputA()));
			if (modeB.equals(RamPortMode.READ_ONLY) || modeB.equals(RamPortMode.READ_WRITE))
				outB.add(optimization.pipeline(res.getOutputB()));
		} // For each block
		
		// The high address bits select which block's pipelined output is returned.
		if (modeA.equals(RamPortMode.READ_ONLY) || modeA.equals(RamPortMode.READ_WRITE))		
			outputA=control.mux(higherAddrA.get(), outA);
		else
			outputA=null;
		
		if (modeB.equals(RamPortMode.READ_ONLY) || modeB.equals(RamPortMode.READ_WRITE))		
			outputB=control.mux(higherAddrB.get(), outB);
		else
			outputB=null;
	} // Constructor

	
	
	/**
	 * @return The DFEVar holding the result of the first read port or null if it was not specified.
	 */
	public DFEVar getOutputA() {
		return outputA;
	}

	/**
	 * @return The DFEVar holding the result of the second read port or null if it was not specified.
	 */
	public DFEVar getOutputB() {
		return outputB;
	}
	
}
