// Stand-in for MaxCompiler's floating-point type: exponent bits and mantissa bits (the sign bit counted in the mantissa).
package com.rentenex.maxcompiler.v2.kernelcompiler.types.base;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;

import com.rentenex.maxcompiler.v2.errors.MaxConstantEncodingException;
import com.rentenex.maxcompiler.v2.utils.Bits;

public class DFEFloat extends DFEType {
	private final int exponentBits;
	private final int mantissaBits;

	DFEFloat(int exponentBits, int mantissaBits) {
		if (exponentBits < 2 || mantissaBits < 2)
			throw new IllegalArgumentException("Bad floating-point type (" + exponentBits + ", " + mantissaBits + ")");
		this.exponentBits = exponentBits;
		this.mantissaBits = mantissaBits;
	}

	public int getExponentBits() {
		return exponentBits;
	}

	/** Mantissa bits, counting the implicit leading one; the stored fraction has one bit fewer. */
	public int getMantissaBits() {
		return mantissaBits;
	}

	public int getExponentBias() {
		return (1 << (exponentBits - 1)) - 1;
	}

	@Override
	public int getTotalBits() {
		return exponentBits + mantissaBits;
	}

	@Override
	public Bits encodeConstant(Object value) {
		if (value instanceof Bits)
			return (Bits) value;
		if (!(value instanceof Number))
			throw new MaxConstantEncodingException("Cannot encode " + value + " as " + this);
		double d = ((Number) value).doubleValue();
		int fracBits = mantissaBits - 1;
		long maxExp = (1L << exponentBits) - 1;
		Bits b = new Bits(getTotalBits());
		b.setBits(getTotalBits() - 1, 1, (Double.doubleToRawLongBits(d) < 0) ? 1 : 0);
		if (Double.isNaN(d)) {
			b.setBits(fracBits, exponentBits, maxExp);
			b.setBits(fracBits - 1, 1, 1);
			return b;
		}
		if (d == 0)
			return b;
		BigDecimal a = new BigDecimal(Math.abs(d));
		int e = Double.isInfinite(d) ? Integer.MAX_VALUE / 2 : Math.getExponent(Math.abs(d));
		BigInteger frac = BigInteger.ZERO;
		if (!Double.isInfinite(d)) {
			if (Math.abs(d) < Double.MIN_NORMAL)
				e = exponentOf(a);
			BigDecimal scaled = e >= 0 ? a.divide(new BigDecimal(BigInteger.ONE.shiftLeft(e)))
				: a.multiply(new BigDecimal(BigInteger.ONE.shiftLeft(-e)));
			frac = scaled.subtract(BigDecimal.ONE).multiply(new BigDecimal(BigInteger.ONE.shiftLeft(fracBits)))
				.setScale(0, RoundingMode.HALF_EVEN).toBigIntegerExact();
			if (frac.bitLength() > fracBits) {
				frac = BigInteger.ZERO;
				e++;
			}
		}
		long biased = (long) e + getExponentBias();
		if (biased >= maxExp) {
			b.setBits(fracBits, exponentBits, maxExp);
			return b;
		}
		if (biased <= 0)
			throw new MaxConstantEncodingException("Value " + value + " underflows " + this, b, false, true);
		b.setBits(fracBits, exponentBits, biased);
		for (int i = 0; i < fracBits; i++)
			b.setBits(i, 1, frac.testBit(i) ? 1 : 0);
		return b;
	}

	private static int exponentOf(BigDecimal a) {
		int e = 0;
		while (a.compareTo(BigDecimal.ONE) < 0) {
			a = a.multiply(BigDecimal.valueOf(2));
			e--;
		}
		return e;
	}

	@SuppressWarnings("unchecked")
	@Override
	public <C> C decodeConstant(Bits raw) {
		int fracBits = mantissaBits - 1;
		boolean negative = raw.getBit(getTotalBits() - 1);
		BigInteger exp = raw.getBitsRaw(fracBits, exponentBits).toBigInteger();
		BigInteger frac = raw.getBitsRaw(0, fracBits).toBigInteger();
		long maxExp = (1L << exponentBits) - 1;
		double d;
		if (exp.longValue() == maxExp)
			d = frac.signum() == 0 ? Double.POSITIVE_INFINITY : Double.NaN;
		else if (exp.signum() == 0)
			d = 0.0;
		else {
			BigDecimal m = BigDecimal.ONE.add(new BigDecimal(frac).divide(new BigDecimal(BigInteger.ONE.shiftLeft(fracBits))));
			long e = exp.longValue() - getExponentBias();
			if (e > 2000)
				d = Double.POSITIVE_INFINITY;
			else if (e < -2000)
				d = 0.0;
			else
				d = (e >= 0 ? m.multiply(new BigDecimal(BigInteger.ONE.shiftLeft((int) e)))
					: m.divide(new BigDecimal(BigInteger.ONE.shiftLeft((int) -e)))).doubleValue();
		}
		return (C) Double.valueOf(negative ? -d : d);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof DFEFloat && ((DFEFloat) o).exponentBits == exponentBits && ((DFEFloat) o).mantissaBits == mantissaBits;
	}

	@Override
	public int hashCode() {
		return exponentBits * 257 + mantissaBits;
	}

	@Override
	public String toString() {
		return "dfeFloat(" + exponentBits + ", " + mantissaBits + ")";
	}
}
