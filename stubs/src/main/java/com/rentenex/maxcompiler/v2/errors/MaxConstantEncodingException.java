// Stand-in for MaxCompiler's error for a constant that a type cannot encode exactly.
package com.rentenex.maxcompiler.v2.errors;

import com.rentenex.maxcompiler.v2.utils.Bits;

public class MaxConstantEncodingException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	private final Bits packedValue;
	private final boolean completeFixedPointUnderflow;
	private final boolean underflow;

	public MaxConstantEncodingException(String message) {
		this(message, null, false, false);
	}

	/** An underflow: {@code packedValue} is the encoding the value rounds to. */
	public MaxConstantEncodingException(String message, Bits packedValue, boolean completeFixedPointUnderflow, boolean underflow) {
		super(message);
		this.packedValue = packedValue;
		this.completeFixedPointUnderflow = completeFixedPointUnderflow;
		this.underflow = underflow;
	}

	/** A non-zero value of which a fixed-point type keeps no bit. */
	public boolean isCompleteFixedPointUnderflow() {
		return completeFixedPointUnderflow;
	}

	/** A non-zero value below the smallest a floating-point type holds. */
	public boolean isUnderflow() {
		return underflow;
	}

	public Bits getPackedValue() {
		return packedValue;
	}
}
