// Stand-in for MaxCompiler's state-machine single-port RAM.
package com.rentenex.maxcompiler.v2.statemachine;

import com.rentenex.maxcompiler.v2.statemachine.types.DFEsmValueType;

public class DFEsmSinglePortRAM {
	public final DFEsmOutput address, dataIn, writeEnable;
	public final DFEsmValue dataOut;

	DFEsmSinglePortRAM(StateMachineLib owner, DFEsmValueType type, int depth) {
		address = new DFEsmOutput(owner, "ram address", DFEsmValueType.unsignedType(_StateMachine.addressWidth(depth)));
		dataIn = new DFEsmOutput(owner, "ram dataIn", type);
		writeEnable = new DFEsmOutput(owner, "ram writeEnable", DFEsmValueType.boolType());
		dataOut = new DFEsmValue(owner, "ram dataOut", type);
	}
}
