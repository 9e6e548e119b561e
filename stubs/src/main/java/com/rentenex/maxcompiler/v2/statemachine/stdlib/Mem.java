// Stand-in for MaxCompiler's state-machine memory library: RAMs and ROMs.
package com.rentenex.maxcompiler.v2.statemachine.stdlib;

import com.rentenex.maxcompiler.v2.errors.MaxCompilerAPIError;
import com.rentenex.maxcompiler.v2.statemachine.DFEsmDualPortRAM;
import com.rentenex.maxcompiler.v2.statemachine.DFEsmSinglePortMappedROM;
import com.rentenex.maxcompiler.v2.statemachine.DFEsmSinglePortRAM;
import com.rentenex.maxcompiler.v2.statemachine.DFEsmSinglePortROM;
import com.rentenex.maxcompiler.v2.statemachine.Latency;
import com.rentenex.maxcompiler.v2.statemachine.StateMachineLib;
import com.rentenex.maxcompiler.v2.statemachine._StateMachine;
import com.rentenex.maxcompiler.v2.statemachine.manager._ManagerStateMachine;
import com.rentenex.maxcompiler.v2.statemachine.types.DFEsmValueType;

public class Mem {
	public enum DualPortRAMMode { READ_ONLY, WRITE_ONLY, RW_READ_FIRST, RW_WRITE_FIRST }

	public enum SinglePortRAMMode { WRITE_FIRST }

	private final StateMachineLib owner;

	public Mem(StateMachineLib owner) {
		this.owner = owner;
	}

	private static void check(Object... params) {
		for (Object p : params)
			if (p == null)
				throw MaxCompilerAPIError.nullParam("mode/latency");
	}

	/**
	 * Modes and latency are only checked for null in this stub; MaxCompiler builds the RAM with
	 * the given port modes and read latency.
	 */
	public DFEsmDualPortRAM ramDualPort(DFEsmValueType type, int depth, DualPortRAMMode modeA, DualPortRAMMode modeB, Latency latency) {
		check(modeA, modeB, latency);
		return _StateMachine.ramDualPort(owner, type, depth);
	}

	public DFEsmSinglePortRAM ram(DFEsmValueType type, int depth, SinglePortRAMMode mode, Latency latency) {
		check(mode, latency);
		return _StateMachine.ram(owner, type, depth);
	}

	/** A ROM holding {@code contents}. */
	public DFEsmSinglePortROM rom(DFEsmValueType type, Latency latency, int[] contents) {
		check(latency);
		long[] values = new long[contents.length];
		for (int i = 0; i < contents.length; i++)
			values[i] = contents[i];
		return _StateMachine.rom(owner, type, values);
	}

	/** A ROM of {@code depth} entries that the host writes by {@code name}. */
	public DFEsmSinglePortMappedROM romMapped(String name, DFEsmValueType type, int depth, Latency latency) {
		check(latency);
		_StateMachine.declare(owner, _ManagerStateMachine.MAPPED_MEMORY, name, type);
		return _StateMachine.romMapped(owner, type, depth);
	}
}
