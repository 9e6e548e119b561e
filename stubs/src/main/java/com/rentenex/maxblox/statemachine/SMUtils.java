// Stand-in for MaxBlox's state-machine utilities: bytes, struct fields and shifts of state-machine values,
// made from slices and concatenations.
package com.rentenex.maxblox.statemachine;

import com.rentenex.maxcompiler.v2.errors.MaxCompilerAPIError;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.composite.DFEStructType;
import com.rentenex.maxcompiler.v2.statemachine.DFEsmAssignableValue;
import com.rentenex.maxcompiler.v2.statemachine.DFEsmValue;
import com.rentenex.maxcompiler.v2.statemachine.StateMachineLib;
import com.rentenex.maxcompiler.v2.statemachine.types.DFEsmValueType;

public class SMUtils {
	/** Bits in {@code bytes} bytes. */
	public static int B(int bytes) {
		return bytes * 8;
	}

	/** Byte {@code index} of {@code value}, byte 0 in the lowest bits. */
	public static DFEsmValue extractByte(DFEsmValue value, int index) {
		return value.slice(B(index), 8);
	}

	/** Bytes {@code high} down to {@code low} of {@code value}, both included. */
	public static DFEsmValue extractBytes(DFEsmValue value, int high, int low) {
		return value.get(B(high + 1) - 1, B(low));
	}

	private static int fieldWidth(DFEStructType struct, String field) {
		return struct.getTypeForField(field).getTotalBits();
	}

	/** The bits of {@code field} in {@code value}, which holds a packed {@code struct}. */
	public static DFEsmValue extractField(DFEsmValue value, DFEStructType struct, String field) {
		return value.slice(struct.getPositionForField(field), fieldWidth(struct, field));
	}

	/** Connects the bits of {@code field} in {@code target}, which holds a packed {@code struct}. */
	public static void assignField(DFEsmAssignableValue target, DFEStructType struct, String field, DFEsmValue value) {
		fieldBits(target, struct, field).connect(value);
	}

	public static void assignField(DFEsmAssignableValue target, DFEStructType struct, String field, long value) {
		fieldBits(target, struct, field).connect(value);
	}

	public static void assignField(DFEsmAssignableValue target, DFEStructType struct, String field, boolean value) {
		fieldBits(target, struct, field).connect(value);
	}

	private static DFEsmAssignableValue fieldBits(DFEsmAssignableValue target, DFEStructType struct, String field) {
		int base = struct.getPositionForField(field);
		return target.get(base + fieldWidth(struct, field) - 1, base);
	}

	/** {@code value} shifted up by {@code bits}, zeros shifted in; of the type of {@code value}. */
	public static DFEsmValue shiftLeft(StateMachineLib owner, DFEsmValue value, int bits) {
		DFEsmValueType type = value.getType();
		int width = type.getTotalBits();
		if (bits == 0)
			return value;
		if (bits >= width)
			return owner.constant.value(type, 0);
		return value.slice(0, width - bits).cat(owner.constant.value(StateMachineLib.dfeUInt(bits), 0)).cast(type);
	}

	/** {@code value} shifted down by {@code bits}, zeros shifted in; of the type of {@code value}. */
	public static DFEsmValue shiftRight(StateMachineLib owner, DFEsmValue value, int bits) {
		DFEsmValueType type = value.getType();
		int width = type.getTotalBits();
		if (bits == 0)
			return value;
		if (bits >= width)
			return owner.constant.value(type, 0);
		return owner.constant.value(StateMachineLib.dfeUInt(bits), 0).cat(value.slice(bits, width - bits)).cast(type);
	}

	/** {@code value} rotated up by {@code bits}; of the type of {@code value}. */
	public static DFEsmValue rotateLeft(DFEsmValue value, int bits) {
		int width = value.getType().getTotalBits();
		int n = ((bits % width) + width) % width;
		if (n == 0)
			return value;
		return value.slice(0, width - n).cat(value.slice(width - n, n)).cast(value.getType());
	}

	/** {@code value} with bit {@code index} replaced by {@code bit}; of the type of {@code value}. */
	public static DFEsmValue replaceBit(DFEsmValue value, int index, DFEsmValue bit) {
		int width = value.getType().getTotalBits();
		if (index < 0 || index >= width)
			throw new MaxCompilerAPIError("Bit %d out of %d bits", index, width);
		DFEsmValue result = bit.cast(StateMachineLib.dfeUInt(1));
		if (index + 1 < width)
			result = value.slice(index + 1, width - index - 1).cat(result);
		if (index > 0)
			result = result.cat(value.slice(0, index));
		return result.cast(value.getType());
	}
}
