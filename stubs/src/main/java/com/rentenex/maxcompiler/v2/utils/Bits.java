// Stand-in for MaxCompiler's Bits: a fixed-width string of bits, bit 0 the least significant.
package com.rentenex.maxcompiler.v2.utils;

import java.math.BigInteger;
import java.util.BitSet;

public class Bits {
	private final int width;
	private final BitSet bits = new BitSet();
	private final BitSet written = new BitSet();

	public Bits(int width) {
		if (width < 0)
			throw new IllegalArgumentException("Negative width " + width);
		this.width = width;
	}

	public Bits(int width, long value) {
		this(width);
		setBits(0, Math.min(width, 64), value);
	}

	public Bits(int width, BigInteger value) {
		this(width);
		for (int i = 0; i < width; i++)
			bits.set(i, value.testBit(i));
	}

	public static Bits allOnes(int width) {
		Bits b = new Bits(width);
		b.bits.set(0, width);
		return b;
	}

	public int getWidth() {
		return width;
	}

	private void check(int offset, int count) {
		if (offset < 0 || count < 0 || offset + count > width)
			throw new IndexOutOfBoundsException("Bits [" + offset + ", " + (offset + count) + ") out of a width of " + width);
	}

	public Bits setBits(int offset, int count, long value) {
		check(offset, count);
		for (int i = 0; i < count; i++)
			bits.set(offset + i, i < 64 && ((value >>> i) & 1) != 0);
		written.set(offset, offset + count);
		return this;
	}

	public Bits setBits(int offset, Bits value) {
		check(offset, value.width);
		for (int i = 0; i < value.width; i++)
			bits.set(offset + i, value.bits.get(i));
		written.set(offset, offset + value.width);
		return this;
	}

	public Bits setBits(int offset, int count, Bits value) {
		check(offset, count);
		for (int i = 0; i < count; i++)
			bits.set(offset + i, i < value.width && value.bits.get(i));
		written.set(offset, offset + count);
		return this;
	}

	public Bits setBits(long value) {
		return setBits(0, Math.min(width, 64), value);
	}

	/** Sets every bit not yet written to {@code value} (0 or 1). */
	public Bits setOthers(int value) {
		for (int i = 0; i < width; i++)
			if (!written.get(i))
				bits.set(i, value != 0);
		written.set(0, width);
		return this;
	}

	public Bits setBit(int index, boolean value) {
		return setBits(index, 1, value ? 1 : 0);
	}

	/** Sets one bit: to 1 unless {@code value} is 0. */
	public Bits setBit(int index, int value) {
		return setBit(index, value != 0);
	}

	public boolean getBit(int index) {
		check(index, 1);
		return bits.get(index);
	}

	public Bits getBitsRaw(int offset, int count) {
		check(offset, count);
		Bits b = new Bits(count);
		for (int i = 0; i < count; i++)
			b.bits.set(i, bits.get(offset + i));
		return b;
	}

	public long getBits(int offset, int count) {
		check(offset, count);
		long v = 0;
		for (int i = 0; i < Math.min(count, 64); i++)
			if (bits.get(offset + i))
				v |= 1L << i;
		return v;
	}

	public BigInteger toBigInteger() {
		BigInteger v = BigInteger.ZERO;
		for (int i = bits.nextSetBit(0); i >= 0 && i < width; i = bits.nextSetBit(i + 1))
			v = v.setBit(i);
		return v;
	}

	/** Concatenates: this becomes the high part, {@code low} the low part. */
	public Bits cat(Bits low) {
		Bits b = new Bits(width + low.width);
		b.setBits(0, low);
		b.setBits(low.width, this);
		return b;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Bits && ((Bits) o).width == width && ((Bits) o).bits.equals(bits);
	}

	@Override
	public int hashCode() {
		return bits.hashCode() * 31 + width;
	}

	@Override
	public String toString() {
		StringBuilder s = new StringBuilder(width);
		for (int i = width - 1; i >= 0; i--)
			s.append(bits.get(i) ? '1' : '0');
		return s.toString();
	}
}
