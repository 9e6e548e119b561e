/*
 * Shifts a vector stream by a runtime element offset. The signed offset is split by SignedDivMod
 * into whole vectors and leftover elements; the stream is offset by whole vectors over a
 * double-width word holding two consecutive vectors, that word is rotated by the leftover
 * elements, and the low half is kept.
 */
package com.rentenex.maxjlibs.design;

import com.rentenex.maxcompiler.v2.kernelcompiler.Kernel;
import com.rentenex.maxcompiler.v2.kernelcompiler.stdlib.core.Stream;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFEVar;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.composite.DFEVector;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.composite.DFEVectorBase;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.composite.DFEVectorType;
import com.rentenex.maxjlibs.arithmetic.SignedDivMod;

import java.util.ArrayList;
import java.util.List;

/** Given a vector, produciding an offset vector */
public class KMOffset {
	public static DFEVector<DFEVar> dynamic(DFEVector<DFEVar> toOffset, DFEVar offset, int offsetMin, int offsetMax) {
		Kernel k=toOffset.getKernel();
		Stream s=k.stream;
		
		int signalsInVector=toOffset.getType().getSize();
		// Rounds negative minimums down, e.g. 4 elements and offsetMin -5 give (-5-3)/4 = -2.
		int offsetMinInVector=(offsetMin-(offsetMin<0 ? signalsInVector-1 : 0))/signalsInVector; // Intentional truncation towards zero
		// Rounds up, e.g. offsetMax 5 with 4 elements gives 2.
		int offsetMaxInVector=(offsetMax+signalsInVector-1)/signalsInVector;
		
		SignedDivMod offsetDM=new SignedDivMod(offset, signalsInVector);
		DFEVar offsetInVector=offsetDM.getQuotient();
		DFEVar offsetInElms=offsetDM.getRemainder();
		
		// The next vector goes in the high bits, so elements rotated in come from it.
		DFEVar rawVector=s.offset(
			s.offset(toOffset.pack(), 1)
				.cat(toOffset.pack())
				,
			offsetInVector,
			offsetMinInVector, offsetMaxInVector);
		
		DFEVector<DFEVar> vectorOfDoubleWidth=new DFEVectorType<DFEVar>(
				Kernel.dfeRawBits(toOffset.getType().getContainedType().getTotalBits()),
				signalsInVector*2
				).unpack(rawVector);
		DFEVectorBase<DFEVar> extendedVector=vectorOfDoubleWidth.rotateElementsRight(offsetInElms);
		
		// Repack as a vector of exactly the same width as the original one
		List<DFEVar> signals=new ArrayList<DFEVar>();
		for (int i=0; i<signalsInVector; i++)
			signals.add(extendedVector.get(i));
		
		// Packing and unpacking restores the original element type from raw bits.
		return toOffset.getType().unpack(DFEVectorType.newInstance(signals).pack());
	}
}
