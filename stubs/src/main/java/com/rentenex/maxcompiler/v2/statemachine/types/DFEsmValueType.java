// Stand-in for MaxCompiler's state-machine value type: an unsigned, signed or bool value of some bits,
// or the type of an enumerated state.
package com.rentenex.maxcompiler.v2.statemachine.types;

import com.rentenex.maxcompiler.v2.errors.MaxCompilerAPIError;
import com.rentenex.maxcompiler.v2.utils.MathUtils;

public class DFEsmValueType {
	private final int totalBits;
	private final boolean signed;
	private final boolean bool;
	private final Class<?> enumClass;

	private DFEsmValueType(int totalBits, boolean signed, boolean bool, Class<?> enumClass) {
		if (totalBits < 1)
			throw new MaxCompilerAPIError("A state machine type needs at least one bit, not %d", totalBits);
		this.totalBits = totalBits;
		this.signed = signed;
		this.bool = bool;
		this.enumClass = enumClass;
	}

	/** The stand-in's factories, used by StateMachineLib.dfeUInt/dfeInt/dfeBool and state.enumerated. */
	public static DFEsmValueType unsignedType(int bits) {
		return new DFEsmValueType(bits, false, false, null);
	}

	public static DFEsmValueType signedType(int bits) {
		return new DFEsmValueType(bits, true, false, null);
	}

	public static DFEsmValueType boolType() {
		return new DFEsmValueType(1, false, true, null);
	}

	/** The type of a state of enum {@code enumClass}: enough bits to number its constants. */
	public static DFEsmValueType enumType(Class<? extends Enum<?>> enumClass) {
		int n = enumClass.getEnumConstants().length;
		return new DFEsmValueType(Math.max(1, MathUtils.bitsToAddress(n)), false, false, enumClass);
	}

	public int getTotalBits() {
		return totalBits;
	}

	public boolean isSigned() {
		return signed;
	}

	public boolean isBool() {
		return bool;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof DFEsmValueType))
			return false;
		DFEsmValueType t = (DFEsmValueType) o;
		return t.totalBits == totalBits && t.signed == signed && t.bool == bool && t.enumClass == enumClass;
	}

	@Override
	public int hashCode() {
		return totalBits * 4 + (signed ? 2 : 0) + (bool ? 1 : 0);
	}

	@Override
	public String toString() {
		if (enumClass != null)
			return "dfeEnum(" + enumClass.getSimpleName() + ")";
		return bool ? "dfeBool()" : (signed ? "dfeInt(" : "dfeUInt(") + totalBits + ")";
	}
}
