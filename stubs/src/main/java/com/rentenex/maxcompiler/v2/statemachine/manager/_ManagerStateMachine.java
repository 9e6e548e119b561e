// Stand-in for MaxCompiler's internal state-machine access for managers and kernels: the kinds of declared
// ports, the ports of a state machine, its build, and hardware-hierarchy configuration.
package com.rentenex.maxcompiler.v2.statemachine.manager;

import java.util.Map;

import com.rentenex.maxcompiler.v2.errors.MaxCompilerAPIError;
import com.rentenex.maxcompiler.v2.statemachine.StateMachine;
import com.rentenex.maxcompiler.v2.statemachine._StateMachine;
import com.rentenex.maxcompiler.v2.statemachine.types.DFEsmValueType;
import com.rentenex.photon.hw.HWHierarchyMode;

public class _ManagerStateMachine {
	// Kinds of ports of a manager state machine.
	public static final String PUSH_INPUT = "push input";
	public static final String PULL_INPUT = "pull input";
	public static final String PUSH_OUTPUT = "push output";
	public static final String PULL_OUTPUT = "pull output";
	public static final String SCALAR_INPUT = "scalar input";
	public static final String SCALAR_OUTPUT = "scalar output";
	public static final String MAPPED_MEMORY = "mapped memory";
	// Kinds of ports of a kernel state machine.
	public static final String INPUT = "input";
	public static final String OUTPUT = "output";

	public static class Configuration {
		public static void setHWHierarchy(ManagerStateMachine stateMachine, HWHierarchyMode mode) {
			if (stateMachine == null || mode == null)
				throw MaxCompilerAPIError.nullParam(stateMachine == null ? "stateMachine" : "mode");
		}
	}

	/** Name -> type of the declared ports of one kind, in declaration order. */
	public static Map<String, Object> getPorts(StateMachine stateMachine, String kind) {
		return _StateMachine.getPorts(stateMachine, kind);
	}

	/** On the first call, runs nextState() then outputFunction() once; later calls do nothing. */
	public static void build(StateMachine stateMachine) {
		_StateMachine.build(stateMachine);
	}

	/** Total bits of a port type returned by getPorts. */
	public static int getWidth(Object portType) {
		return ((DFEsmValueType) portType).getTotalBits();
	}
}
