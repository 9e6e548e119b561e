package com.rentenex.maxjlibs.network;

import com.rentenex.maxcompiler.v2.statemachine.DFEsmStateEnum;
import com.rentenex.maxcompiler.v2.statemachine.DFEsmValue;
import com.rentenex.maxcompiler.v2.statemachine.StateMachineLib;

/**
 * User interface for printing in the state machines: string constants, state nums, and register values.
 */
public interface SMPrinting {
	/**
	 * Prints a formatted message tagged with a name and a state. An implementation may ignore it.
	 */
	abstract void printf(String name, DFEsmStateEnum<?> stateNum, String format, Object... params);

	abstract void printString(DFEsmValue printReg);

	/** Returns the state machine that owns this printer.
	 */
	public StateMachineLib getOwner();
}
