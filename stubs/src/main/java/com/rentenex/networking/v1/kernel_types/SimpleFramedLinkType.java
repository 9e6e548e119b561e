// Stand-in for the networking library's simple framed link type.
// 64-bit data (lowest bits), a 3-bit count of the valid bytes of a last word (0: all 8), end and start of frame.
package com.rentenex.networking.v1.kernel_types;

import static com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFETypeFactory.dfeBool;
import static com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFETypeFactory.dfeUInt;

import com.rentenex.maxcompiler.v2.kernelcompiler.types.composite.DFEStructType;
import com.rentenex.networking.v1.framed_kernels.FramedLinkType;

public class SimpleFramedLinkType extends DFEStructType implements FramedLinkType {
	public SimpleFramedLinkType() {
		super(sft("data", dfeUInt(64)), sft("mod", dfeUInt(3)), sft("eof", dfeBool()), sft("sof", dfeBool()));
	}

	@Override
	public DFEStructType getDFEStructType() {
		return this;
	}

	@Override
	public String getSOF() {
		return "sof";
	}

	@Override
	public String getEOF() {
		return "eof";
	}

	@Override
	public String getMod() {
		return "mod";
	}

	@Override
	public String getData() {
		return "data";
	}
}
