// Stand-in for the networking library's framed link type: a struct carrying frames word by word.
// It names its start-of-frame, end-of-frame, byte-count (mod, may be null) and data fields.
package com.rentenex.networking.v1.framed_kernels;

import com.rentenex.maxcompiler.v2.kernelcompiler.types.composite.DFEStructType;

public interface FramedLinkType {
	DFEStructType getDFEStructType();

	String getSOF();

	String getEOF();

	String getMod();

	String getData();
}
