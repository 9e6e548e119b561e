// Stand-in for MaxCompiler's state-machine value: a node of a state machine that knows its type and owner.
// Operations make new nodes of their result type; no value is computed.
package com.rentenex.maxcompiler.v2.statemachine;

import com.rentenex.maxcompiler.v2.errors.MaxCompilerAPIError;
import com.rentenex.maxcompiler.v2.statemachine.types.DFEsmValueType;

public class DFEsmValue {
	private final StateMachine owner;
	private final String operation;
	private final DFEsmValueType type;
	private final DFEsmValue[] operands;
	private final Object constant;

	protected DFEsmValue(StateMachineLib owner, String operation, DFEsmValueType type, DFEsmValue... operands) {
		this(owner, operation, type, null, operands);
	}

	/** A constant of {@code type} that keeps {@code value} (a Long, Boolean or enum constant). */
	DFEsmValue(StateMachineLib owner, DFEsmValueType type, Object value) {
		this(owner, "constant", type, value);
	}

	private DFEsmValue(StateMachineLib owner, String operation, DFEsmValueType type, Object constant, DFEsmValue... operands) {
		if (type == null)
			throw MaxCompilerAPIError.nullParam("type");
		this.owner = owner.getStateMachine();
		this.operation = operation;
		this.type = type;
		this.operands = operands;
		this.constant = constant;
	}

	StateMachine getOwner() {
		return owner;
	}

	private DFEsmValue op(String operation, DFEsmValueType resultType, DFEsmValue... others) {
		DFEsmValue[] all = new DFEsmValue[others.length + 1];
		all[0] = this;
		System.arraycopy(others, 0, all, 1, others.length);
		return new DFEsmValue(owner, operation, resultType, all);
	}

	private DFEsmValue c(long value) {
		return new DFEsmValue(owner, type, value);
	}

	private DFEsmValue c(boolean value) {
		return new DFEsmValue(owner, type, value);
	}

	private static DFEsmValueType bool() {
		return DFEsmValueType.boolType();
	}

	public DFEsmValueType getType() {
		return type;
	}

	// Arithmetic and logic: the result has this value's type.
	public DFEsmValue add(DFEsmValue b) { return op("add", type, b); }
	public DFEsmValue add(long b) { return add(c(b)); }
	public DFEsmValue sub(DFEsmValue b) { return op("sub", type, b); }
	public DFEsmValue sub(long b) { return sub(c(b)); }
	public DFEsmValue subAsRHS(long a) { return c(a).sub(this); }
	public DFEsmValue mulAsRHS(long a) { return c(a).op("mul", type, this); }
	public DFEsmValue neg() { return op("neg", type); }
	public DFEsmValue and(DFEsmValue b) { return op("and", type, b); }
	public DFEsmValue and(long b) { return and(c(b)); }
	public DFEsmValue or(DFEsmValue b) { return op("or", type, b); }
	public DFEsmValue complement() { return op("complement", type); }

	// Comparisons: the result is a bool.
	public DFEsmValue eq(DFEsmValue b) { return op("eq", bool(), b); }
	public DFEsmValue eq(long b) { return eq(c(b)); }
	public DFEsmValue eq(boolean b) { return eq(c(b)); }
	public DFEsmValue neq(DFEsmValue b) { return op("neq", bool(), b); }
	public DFEsmValue neq(long b) { return neq(c(b)); }
	public DFEsmValue lt(DFEsmValue b) { return op("lt", bool(), b); }
	public DFEsmValue lt(long b) { return lt(c(b)); }
	public DFEsmValue lte(DFEsmValue b) { return op("lte", bool(), b); }
	public DFEsmValue lte(long b) { return lte(c(b)); }
	public DFEsmValue gt(DFEsmValue b) { return op("gt", bool(), b); }
	public DFEsmValue gt(long b) { return gt(c(b)); }
	public DFEsmValue gte(DFEsmValue b) { return op("gte", bool(), b); }
	public DFEsmValue gte(long b) { return gte(c(b)); }

	public DFEsmValue cast(DFEsmValueType type) {
		return op("cast", type);
	}

	// Bit manipulation: the result is unsigned bits of the width.
	/** {@code width} bits from bit {@code base} up. */
	public DFEsmValue slice(int base, int width) {
		checkBits(base, width);
		return op("slice" + base + "_" + width, DFEsmValueType.unsignedType(width));
	}

	/** Bits {@code high} down to {@code low}, both included. */
	public DFEsmValue get(int high, int low) {
		checkBits(low, high - low + 1);
		return op("get" + high + "_" + low, DFEsmValueType.unsignedType(high - low + 1));
	}

	public DFEsmValue get(int bit) {
		return get(bit, bit);
	}

	void checkBits(int base, int width) {
		if (base < 0 || width < 1 || base + width > type.getTotalBits())
			throw new MaxCompilerAPIError("Bits [%d, %d) out of %d bits of %s", base, base + width, type.getTotalBits(), type);
	}

	/** This value as the high part, {@code low} as the low part. */
	public DFEsmValue cat(DFEsmValue low) {
		return op("cat", DFEsmValueType.unsignedType(type.getTotalBits() + low.type.getTotalBits()), low);
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "(" + operation + ": " + type + (constant != null ? " = " + constant : "") + ")";
	}
}
