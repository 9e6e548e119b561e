// Stand-in for MaxCompiler's state-machine library base: the standard libraries of the state machine it
// belongs to, its types, and the _IF/_SWITCH blocks that condition connects.
package com.rentenex.maxcompiler.v2.statemachine;

import com.rentenex.maxcompiler.v2.statemachine.stdlib.Buffer;
import com.rentenex.maxcompiler.v2.statemachine.stdlib.Mem;
import com.rentenex.maxcompiler.v2.statemachine.types.DFEsmValueType;

public class StateMachineLib {
	private final StateMachine stateMachine;
	public final State state;
	public final Assignable assignable;
	public final Constant constant;
	public final Mem mem;
	public final Buffer buffer;
	public final Debug debug;

	public StateMachineLib(StateMachineLib owner) {
		this.stateMachine = owner.getStateMachine();
		this.state = owner.state;
		this.assignable = owner.assignable;
		this.constant = owner.constant;
		this.mem = owner.mem;
		this.buffer = owner.buffer;
		this.debug = owner.debug;
	}

	/** For a state machine, which is its own state machine. */
	StateMachineLib() {
		this.stateMachine = null;
		this.state = new State(this);
		this.assignable = new Assignable(this);
		this.constant = new Constant(this);
		this.mem = new Mem(this);
		this.buffer = new Buffer(this);
		this.debug = new Debug(this);
	}

	StateMachine getStateMachine() {
		return stateMachine != null ? stateMachine : (StateMachine) this;
	}

	public static DFEsmValueType dfeUInt(int bits) {
		return DFEsmValueType.unsignedType(bits);
	}

	public static DFEsmValueType dfeInt(int bits) {
		return DFEsmValueType.signedType(bits);
	}

	public static DFEsmValueType dfeBool() {
		return DFEsmValueType.boolType();
	}

	/** Prints a message of the design build. */
	public void logMsg(String format, Object... args) {
		System.out.println("[" + getStateMachine().getClass().getSimpleName() + "] " + String.format(format, args));
	}

	// Conditional blocks: the state machine keeps one stack of open blocks.
	protected void _IF(DFEsmValue condition) {
		getStateMachine().open(StateMachine.Block.IF);
	}

	protected void _ELSE_IF(DFEsmValue condition) {
		getStateMachine().next(StateMachine.Block.IF, StateMachine.Block.IF, "_ELSE_IF");
	}

	protected void _ELSE() {
		getStateMachine().next(StateMachine.Block.IF, StateMachine.Block.ELSE, "_ELSE");
	}

	protected void _END_IF() {
		getStateMachine().close("_END_IF", StateMachine.Block.IF, StateMachine.Block.ELSE);
	}

	protected void _SWITCH(DFEsmValue value) {
		getStateMachine().open(StateMachine.Block.SWITCH);
	}

	protected void _CASE(long value) {
		getStateMachine().inSwitch("_CASE");
	}

	protected <E extends Enum<E>> void _CASE(E value) {
		getStateMachine().inSwitch("_CASE");
	}

	protected void _OTHERWISE() {
		getStateMachine().inSwitch("_OTHERWISE");
	}

	protected void _END_SWITCH() {
		getStateMachine().close("_END_SWITCH", StateMachine.Block.SWITCH);
	}
}
