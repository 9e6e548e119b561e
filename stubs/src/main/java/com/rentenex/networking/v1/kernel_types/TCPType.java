// Stand-in for the networking library's TCP kernel type: framed TCP data of a socket.
// The fields of SimpleFramedLinkType with a 16-bit socket number above them.
package com.rentenex.networking.v1.kernel_types;

import static com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFETypeFactory.dfeBool;
import static com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFETypeFactory.dfeUInt;

import com.rentenex.maxcompiler.v2.kernelcompiler.types.composite.DFEStructType;

public class TCPType extends DFEStructType {
	public TCPType() {
		super(sft("data", dfeUInt(64)), sft("mod", dfeUInt(3)), sft("eof", dfeBool()), sft("sof", dfeBool()), sft("socket", dfeUInt(16)));
	}

	public DFEStructType getDFEStructType() {
		return this;
	}

	public String getSOF() {
		return "sof";
	}

	public String getEOF() {
		return "eof";
	}
}
