// Stand-in for MaxCompiler's state-machine FIFO: its input side (data, write enable, full flags) and
// output side (data, read enable, empty and valid flags).
package com.rentenex.maxcompiler.v2.statemachine.stdlib.buffer;

import com.rentenex.maxcompiler.v2.errors.MaxCompilerAPIError;
import com.rentenex.maxcompiler.v2.statemachine.DFEsmOutput;
import com.rentenex.maxcompiler.v2.statemachine.DFEsmValue;
import com.rentenex.maxcompiler.v2.statemachine.StateMachineLib;
import com.rentenex.maxcompiler.v2.statemachine._StateMachine;
import com.rentenex.maxcompiler.v2.statemachine.types.DFEsmValueType;

public class DFEsmFifo {
	public static class Input {
		public final DFEsmOutput dataIn, writeEnable;
		public final DFEsmValue full, progFull;

		Input(StateMachineLib owner, DFEsmValueType type) {
			DFEsmValueType bool = DFEsmValueType.boolType();
			dataIn = _StateMachine.output(owner, "fifo dataIn", type);
			writeEnable = _StateMachine.output(owner, "fifo writeEnable", bool);
			full = _StateMachine.node(owner, "fifo full", bool);
			progFull = _StateMachine.node(owner, "fifo progFull", bool);
		}
	}

	public static class Output {
		public final DFEsmOutput readEnable;
		public final DFEsmValue dataOut, empty, valid, progEmpty;

		Output(StateMachineLib owner, DFEsmValueType type) {
			DFEsmValueType bool = DFEsmValueType.boolType();
			readEnable = _StateMachine.output(owner, "fifo readEnable", bool);
			dataOut = _StateMachine.node(owner, "fifo dataOut", type);
			empty = _StateMachine.node(owner, "fifo empty", bool);
			valid = _StateMachine.node(owner, "fifo valid", bool);
			progEmpty = _StateMachine.node(owner, "fifo progEmpty", bool);
		}
	}

	public final Input input;
	public final Output output;

	public DFEsmFifo(StateMachineLib owner, DFEsmValueType type, int depth) {
		if (depth < 1)
			throw new MaxCompilerAPIError("A FIFO needs at least one entry, not %d", depth);
		input = new Input(owner, type);
		output = new Output(owner, type);
	}
}
