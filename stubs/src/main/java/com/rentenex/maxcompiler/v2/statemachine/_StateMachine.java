// Stand-in for MaxCompiler's internal state-machine access: the stand-in's own ways to make state-machine
// nodes, declare named ports and build a state machine, for the other stand-in packages.
package com.rentenex.maxcompiler.v2.statemachine;

import java.util.Collections;
import java.util.Map;

import com.rentenex.maxcompiler.v2.errors.MaxCompilerAPIError;
import com.rentenex.maxcompiler.v2.statemachine.types.DFEsmValueType;
import com.rentenex.maxcompiler.v2.utils.MathUtils;

public class _StateMachine {
	/** A value made by {@code operation} from {@code operands}. */
	public static DFEsmValue node(StateMachineLib owner, String operation, DFEsmValueType type, DFEsmValue... operands) {
		return new DFEsmValue(owner, operation, type, operands);
	}

	public static DFEsmInput input(StateMachineLib owner, String operation, DFEsmValueType type) {
		return new DFEsmInput(owner, operation, type);
	}

	public static DFEsmOutput output(StateMachineLib owner, String operation, DFEsmValueType type) {
		return new DFEsmOutput(owner, operation, type);
	}

	public static DFEsmDualPortRAM ramDualPort(StateMachineLib owner, DFEsmValueType type, int depth) {
		return new DFEsmDualPortRAM(owner, type, checkDepth(depth));
	}

	public static DFEsmSinglePortRAM ram(StateMachineLib owner, DFEsmValueType type, int depth) {
		return new DFEsmSinglePortRAM(owner, type, checkDepth(depth));
	}

	public static DFEsmSinglePortROM rom(StateMachineLib owner, DFEsmValueType type, long[] contents) {
		checkDepth(contents.length);
		return new DFEsmSinglePortROM(owner, type, contents);
	}

	public static DFEsmSinglePortMappedROM romMapped(StateMachineLib owner, DFEsmValueType type, int depth) {
		return new DFEsmSinglePortMappedROM(owner, type, checkDepth(depth));
	}

	private static int checkDepth(int depth) {
		if (depth < 1)
			throw new MaxCompilerAPIError("A memory needs at least one entry, not %d", depth);
		return depth;
	}

	/** Address bits of a memory of {@code depth} entries (at least one). */
	static int addressWidth(int depth) {
		return Math.max(1, MathUtils.bitsToAddress(depth));
	}

	/** Declares a named port of a kind in the state machine of {@code owner}; a name is declared once. */
	public static void declare(StateMachineLib owner, String kind, String name, Object type) {
		owner.getStateMachine().declare(kind, name, type);
	}

	/** The declared ports of a kind, by name, in the order they were declared. */
	public static Map<String, Object> getPorts(StateMachine stateMachine, String kind) {
		return Collections.unmodifiableMap(stateMachine.getPorts(kind));
	}

	/** Runs nextState() then outputFunction() once, checking that each closes its _IF and _SWITCH blocks. */
	public static void build(StateMachine stateMachine) {
		stateMachine.build();
	}
}
