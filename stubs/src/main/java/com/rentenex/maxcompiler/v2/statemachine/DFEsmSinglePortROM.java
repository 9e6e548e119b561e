// Stand-in for MaxCompiler's state-machine single-port ROM, with its contents.
package com.rentenex.maxcompiler.v2.statemachine;

import com.rentenex.maxcompiler.v2.statemachine.types.DFEsmValueType;

public class DFEsmSinglePortROM {
	private final long[] contents;
	public final DFEsmOutput address;
	public final DFEsmValue dataOut;

	DFEsmSinglePortROM(StateMachineLib owner, DFEsmValueType type, long[] contents) {
		this.contents = contents;
		address = new DFEsmOutput(owner, "rom address", DFEsmValueType.unsignedType(_StateMachine.addressWidth(contents.length)));
		dataOut = new DFEsmValue(owner, "rom dataOut", type);
	}
}
