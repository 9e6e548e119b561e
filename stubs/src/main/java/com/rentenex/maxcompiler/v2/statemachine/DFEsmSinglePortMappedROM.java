// Stand-in for MaxCompiler's state-machine mapped ROM: a ROM the host writes by name.
package com.rentenex.maxcompiler.v2.statemachine;

import com.rentenex.maxcompiler.v2.statemachine.types.DFEsmValueType;

public class DFEsmSinglePortMappedROM {
	public final DFEsmOutput address;
	public final DFEsmValue dataOut;

	DFEsmSinglePortMappedROM(StateMachineLib owner, DFEsmValueType type, int depth) {
		address = new DFEsmOutput(owner, "mapped rom address", DFEsmValueType.unsignedType(_StateMachine.addressWidth(depth)));
		dataOut = new DFEsmValue(owner, "mapped rom dataOut", type);
	}
}
