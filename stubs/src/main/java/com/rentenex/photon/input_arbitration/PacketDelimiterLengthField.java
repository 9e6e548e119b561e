// Stand-in for Photon's length-field packet delimiter.
// A packet's first word holds its length in words in the bit field [offset, offset + width), times a
// whole-number scale.
package com.rentenex.photon.input_arbitration;

import com.rentenex.maxcompiler.v2.errors.MaxCompilerAPIError;

public class PacketDelimiterLengthField {
	private final int offset;
	private final int width;
	private final double scale;

	public PacketDelimiterLengthField(int offset, int width, double scale) {
		if (offset < 0 || width < 1)
			throw new MaxCompilerAPIError("Length field at bit %d of %d bits is not a bit field", offset, width);
		if (scale < 1 || scale != Math.rint(scale))
			throw new MaxCompilerAPIError("Length scale %s is not a whole number of words (the stand-in takes whole scales)", scale);
		this.offset = offset;
		this.width = width;
		this.scale = scale;
	}

	public int getOffset() {
		return offset;
	}

	public int getWidth() {
		return width;
	}

	public double getScale() {
		return scale;
	}
}
