// Stand-in for MaxCompiler's raw-bits type: bits with no number interpretation.
package com.rentenex.maxcompiler.v2.kernelcompiler.types.base;

import java.math.BigInteger;

import com.rentenex.maxcompiler.v2.errors.MaxConstantEncodingException;
import com.rentenex.maxcompiler.v2.utils.Bits;

public class DFERawBits extends DFEType {
	private final int totalBits;

	DFERawBits(int totalBits) {
		if (totalBits < 1)
			throw new IllegalArgumentException("Raw bits need at least one bit, not " + totalBits);
		this.totalBits = totalBits;
	}

	@Override
	public int getTotalBits() {
		return totalBits;
	}

	@Override
	public Bits encodeConstant(Object value) {
		if (value instanceof Bits)
			return checkWidth((Bits) value);
		if (value instanceof Boolean)
			return new Bits(totalBits, ((Boolean) value) ? 1 : 0);
		if (value instanceof Number) {
			BigInteger v = value instanceof BigInteger ? (BigInteger) value : BigInteger.valueOf(((Number) value).longValue());
			if (v.signum() < 0 || v.bitLength() > totalBits || (value instanceof Double && ((Double) value) % 1 != 0))
				throw new MaxConstantEncodingException("Value " + value + " does not fit in " + this);
			return new Bits(totalBits, v);
		}
		throw new MaxConstantEncodingException("Cannot encode " + value + " as " + this);
	}

	@SuppressWarnings("unchecked")
	@Override
	public <C> C decodeConstant(Bits raw) {
		return (C) raw;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof DFERawBits && ((DFERawBits) o).totalBits == totalBits;
	}

	@Override
	public int hashCode() {
		return totalBits;
	}

	@Override
	public String toString() {
		return "dfeRawBits(" + totalBits + ")";
	}
}
