// Stand-in for MaxCompiler's fixed-point type: total bits, fraction bits and sign.
package com.rentenex.maxcompiler.v2.kernelcompiler.types.base;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;

import com.rentenex.maxcompiler.v2.errors.MaxConstantEncodingException;
import com.rentenex.maxcompiler.v2.utils.Bits;

public class DFEFix extends DFEType {
	public enum SignMode { UNSIGNED, TWOSCOMPLEMENT }

	private final int totalBits;
	private final int fractionBits;
	private final SignMode signMode;

	DFEFix(int totalBits, int fractionBits, SignMode signMode) {
		if (totalBits < 1)
			throw new IllegalArgumentException("A fixed-point type needs at least one bit, not " + totalBits);
		this.totalBits = totalBits;
		this.fractionBits = fractionBits;
		this.signMode = signMode;
	}

	@Override
	public int getTotalBits() {
		return totalBits;
	}

	public int getIntegerBits() {
		return totalBits - fractionBits;
	}

	public int getFractionBits() {
		return fractionBits;
	}

	public int getOffset() {
		return -fractionBits;
	}

	public SignMode getSignMode() {
		return signMode;
	}

	@Override
	public boolean isBool() {
		return totalBits == 1 && fractionBits == 0 && signMode == SignMode.UNSIGNED;
	}

	@Override
	public boolean isInt() {
		return fractionBits == 0 && signMode == SignMode.TWOSCOMPLEMENT;
	}

	@Override
	public boolean isUInt() {
		return fractionBits == 0 && signMode == SignMode.UNSIGNED;
	}

	private BigInteger min() {
		return signMode == SignMode.UNSIGNED ? BigInteger.ZERO : BigInteger.ONE.shiftLeft(totalBits - 1).negate();
	}

	private BigInteger max() {
		return BigInteger.ONE.shiftLeft(signMode == SignMode.UNSIGNED ? totalBits : totalBits - 1).subtract(BigInteger.ONE);
	}

	@Override
	public Bits encodeConstant(Object value) {
		if (value instanceof Bits)
			return checkWidth((Bits) value);
		BigDecimal v;
		if (value instanceof Boolean)
			v = ((Boolean) value) ? BigDecimal.ONE : BigDecimal.ZERO;
		else if (value instanceof BigInteger)
			v = new BigDecimal((BigInteger) value);
		else if (value instanceof Double || value instanceof Float) {
			double d = ((Number) value).doubleValue();
			if (Double.isNaN(d) || Double.isInfinite(d))
				throw new MaxConstantEncodingException("Cannot encode " + d + " as " + this);
			v = new BigDecimal(d);
		} else if (value instanceof Number)
			v = BigDecimal.valueOf(((Number) value).longValue());
		else
			throw new MaxConstantEncodingException("Cannot encode " + value + " as " + this);
		BigInteger scaled = (fractionBits >= 0 ? v.multiply(new BigDecimal(BigInteger.ONE.shiftLeft(fractionBits)))
			: v.divide(new BigDecimal(BigInteger.ONE.shiftLeft(-fractionBits))))
			.setScale(0, RoundingMode.HALF_EVEN).toBigIntegerExact();
		if (scaled.compareTo(min()) < 0 || scaled.compareTo(max()) > 0)
			throw new MaxConstantEncodingException("Value " + value + " does not fit in " + this);
		if (scaled.signum() == 0 && v.signum() != 0)
			throw new MaxConstantEncodingException("Value " + value + " underflows " + this, new Bits(totalBits), true, false);
		return new Bits(totalBits, scaled);
	}

	@SuppressWarnings("unchecked")
	@Override
	public <C> C decodeConstant(Bits raw) {
		BigInteger v = raw.toBigInteger();
		if (signMode == SignMode.TWOSCOMPLEMENT && v.testBit(totalBits - 1))
			v = v.subtract(BigInteger.ONE.shiftLeft(totalBits));
		BigDecimal d = new BigDecimal(v);
		d = fractionBits >= 0 ? d.divide(new BigDecimal(BigInteger.ONE.shiftLeft(fractionBits)))
			: d.multiply(new BigDecimal(BigInteger.ONE.shiftLeft(-fractionBits)));
		return (C) Double.valueOf(d.doubleValue());
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof DFEFix))
			return false;
		DFEFix f = (DFEFix) o;
		return f.totalBits == totalBits && f.fractionBits == fractionBits && f.signMode == signMode;
	}

	@Override
	public int hashCode() {
		return (totalBits * 31 + fractionBits) * 2 + signMode.ordinal();
	}

	@Override
	public String toString() {
		if (isBool())
			return "dfeBool()";
		if (fractionBits == 0)
			return (signMode == SignMode.UNSIGNED ? "dfeUInt(" : "dfeInt(") + totalBits + ")";
		return "dfeFix(" + getIntegerBits() + ", " + fractionBits + ", " + signMode + ")";
	}
}
