// Stand-in for MaxCompiler's CPU types: the C types of engine-interface parameters and streams, with their sizes.
package com.rentenex.maxcompiler.v2.managers.engine_interfaces;

public enum CPUTypes {
	INT(4), INT16(2), INT32(4), UINT32(4), FLOAT(4), DOUBLE(8);

	private final int sizeInBytes;

	CPUTypes(int sizeInBytes) {
		this.sizeInBytes = sizeInBytes;
	}

	public int sizeInBytes() {
		return sizeInBytes;
	}
}
