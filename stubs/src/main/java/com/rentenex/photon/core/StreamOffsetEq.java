// Stand-in for Photon's stream offset expression: here a fixed number of cycles.
package com.rentenex.photon.core;

public class StreamOffsetEq {
	private final int offset;

	public StreamOffsetEq(int offset) {
		this.offset = offset;
	}

	@Override
	public String toString() {
		return Integer.toString(offset);
	}
}
