// Stand-in for MaxCompiler's state-machine dual-port RAM: address, data and write-enable inputs of
// ports A and B, read data of port B.
package com.rentenex.maxcompiler.v2.statemachine;

import com.rentenex.maxcompiler.v2.statemachine.types.DFEsmValueType;

public class DFEsmDualPortRAM {
	private final int depth;
	private final int addressWidth;
	public final DFEsmOutput addressA, dataInA, writeEnableA;
	public final DFEsmOutput addressB, dataInB, writeEnableB;
	public final DFEsmValue dataOutB;

	DFEsmDualPortRAM(StateMachineLib owner, DFEsmValueType type, int depth) {
		this.depth = depth;
		this.addressWidth = _StateMachine.addressWidth(depth);
		DFEsmValueType addressType = DFEsmValueType.unsignedType(addressWidth);
		addressA = new DFEsmOutput(owner, "ram addressA", addressType);
		dataInA = new DFEsmOutput(owner, "ram dataInA", type);
		writeEnableA = new DFEsmOutput(owner, "ram writeEnableA", DFEsmValueType.boolType());
		addressB = new DFEsmOutput(owner, "ram addressB", addressType);
		dataInB = new DFEsmOutput(owner, "ram dataInB", type);
		writeEnableB = new DFEsmOutput(owner, "ram writeEnableB", DFEsmValueType.boolType());
		dataOutB = new DFEsmValue(owner, "ram dataOutB", type);
	}

	public int getDepth() {
		return depth;
	}

	public int getAddressWidth() {
		return addressWidth;
	}
}
