// Stand-in for MaxCompiler's state machine: its named ports, and nextState/outputFunction, which the
// stand-in runs once when the design is built (_StateMachine.build).
package com.rentenex.maxcompiler.v2.statemachine;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.Map;

import com.rentenex.maxcompiler.v2.errors.MaxCompilerAPIError;

public abstract class StateMachine extends StateMachineLib {
	enum Block { IF, ELSE, SWITCH }

	private final Deque<Block> blocks = new ArrayDeque<Block>();
	private final Map<String, Map<String, Object>> ports = new LinkedHashMap<String, Map<String, Object>>();
	private boolean built;

	protected StateMachine() {
	}

	protected abstract void nextState();

	protected abstract void outputFunction();

	private String name() {
		return getClass().getSimpleName().isEmpty() ? getClass().getName() : getClass().getSimpleName();
	}

	void open(Block block) {
		blocks.push(block);
	}

	/** Turns the open block {@code from} into {@code to} (_ELSE, _ELSE_IF). */
	void next(Block from, Block to, String what) {
		if (blocks.peek() != from)
			throw new MaxCompilerAPIError("%s without an open _IF in state machine %s", what, name());
		blocks.pop();
		blocks.push(to);
	}

	void inSwitch(String what) {
		if (blocks.peek() != Block.SWITCH)
			throw new MaxCompilerAPIError("%s outside a _SWITCH in state machine %s", what, name());
	}

	void close(String what, Block... openers) {
		Block top = blocks.peek();
		for (Block b : openers)
			if (top == b) {
				blocks.pop();
				return;
			}
		throw new MaxCompilerAPIError("%s without an open %s in state machine %s", what,
			openers[0] == Block.SWITCH ? "_SWITCH" : "_IF", name());
	}

	void declare(String kind, String name, Object type) {
		if (name == null)
			throw MaxCompilerAPIError.nullParam("name");
		for (Map<String, Object> names : ports.values())
			if (names.containsKey(name))
				throw new MaxCompilerAPIError("'%s' is declared twice in state machine %s", name, name());
		getPorts(kind).put(name, type);
	}

	Map<String, Object> getPorts(String kind) {
		Map<String, Object> names = ports.get(kind);
		if (names == null)
			ports.put(kind, names = new LinkedHashMap<String, Object>());
		return names;
	}

	void build() {
		if (built)
			return;
		built = true;
		nextState();
		checkClosed("nextState");
		outputFunction();
		checkClosed("outputFunction");
	}

	private void checkClosed(String function) {
		if (!blocks.isEmpty())
			throw new MaxCompilerAPIError("%s of state machine %s ends with an unclosed %s", function, name(),
				blocks.peek() == Block.SWITCH ? "_SWITCH" : "_IF");
	}
}
