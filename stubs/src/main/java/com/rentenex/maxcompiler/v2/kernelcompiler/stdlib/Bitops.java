// Stand-in for MaxCompiler's bit operations library: each operation is a new node of its result type.
package com.rentenex.maxcompiler.v2.kernelcompiler.stdlib;

import java.util.ArrayList;
import java.util.List;

import com.rentenex.maxcompiler.v2.errors.MaxCompilerAPIError;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFETypeFactory;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFEVar;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.base._KernelBaseTypes;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.composite.DFEVector;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.composite.DFEVectorType;
import com.rentenex.maxcompiler.v2.utils.MathUtils;

public class Bitops {
	/** The variables side by side, the first in the highest bits: raw bits of the summed width. */
	public static DFEVar concat(DFEVar... vars) {
		if (vars.length == 0)
			throw new MaxCompilerAPIError("Nothing to concatenate");
		DFEVar result = vars[0].pack();
		for (int i = 1; i < vars.length; i++)
			result = result.cat(vars[i]);
		return result;
	}

	public static DFEVar concat(List<DFEVar> vars) {
		return concat(vars.toArray(new DFEVar[vars.size()]));
	}

	/** One-hot raw bits of the input's width: the highest set bit of {@code x}. */
	public static DFEVar leading1Detect(DFEVar x) {
		return _KernelBaseTypes.node(x.getKernel(), "leading1Detect", DFETypeFactory.dfeRawBits(x.getType().getTotalBits()), x);
	}

	/** One-hot raw bits of the input's width: the lowest set bit of {@code x}. */
	public static DFEVar trailing1Detect(DFEVar x) {
		return _KernelBaseTypes.node(x.getKernel(), "trailing1Detect", DFETypeFactory.dfeRawBits(x.getType().getTotalBits()), x);
	}

	/** The index of the set bit of a one-hot {@code x}: an unsigned integer of bitsToAddress(width) bits. */
	public static DFEVar onehotDecode(DFEVar x) {
		int bits = Math.max(1, MathUtils.bitsToAddress(x.getType().getTotalBits()));
		return _KernelBaseTypes.node(x.getKernel(), "onehotDecode", DFETypeFactory.dfeUInt(bits), x);
	}

	/** Each element decoded. */
	public static DFEVector<DFEVar> onehotDecode(DFEVector<DFEVar> x) {
		List<DFEVar> decoded = new ArrayList<DFEVar>(x.getSize());
		for (DFEVar e : x.getElementsAsList())
			decoded.add(onehotDecode(e));
		return DFEVectorType.newInstance(decoded);
	}
}
