// Stand-in for MaxCompiler's SMIO: a kernel state machine placed in a kernel. The kernel connects the state
// machine's inputs and reads its outputs as kernel variables; when the kernel is built the state machine is
// built and every input must have been connected.
package com.rentenex.maxcompiler.v2.kernelcompiler;

import java.util.LinkedHashMap;
import java.util.Map;

import com.rentenex.maxcompiler.v2.errors.MaxCompilerAPIError;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFEType;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFETypeFactory;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFEVar;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.base._KernelBaseTypes;
import com.rentenex.maxcompiler.v2.statemachine.kernel.KernelStateMachine;
import com.rentenex.maxcompiler.v2.statemachine.manager._ManagerStateMachine;
import com.rentenex.maxcompiler.v2.statemachine.types.DFEsmValueType;
import com.rentenex.photon.core.Var;

public class SMIO {
	private final Kernel kernel;
	private final String name;
	private final KernelStateMachine stateMachine;
	private final Map<String, DFEVar> inputs = new LinkedHashMap<String, DFEVar>();

	SMIO(Kernel kernel, String name, KernelStateMachine stateMachine) {
		if (stateMachine == null)
			throw MaxCompilerAPIError.nullParam("stateMachine");
		this.kernel = kernel;
		this.name = name;
		this.stateMachine = stateMachine;
		kernel.addKernelFinalizer(new KernelFinalizer() {
			@Override
			public void finalizeKernel(Kernel k) {
				finish();
			}
		});
	}

	/** The kernel type of a state-machine value type: bool, signed or unsigned of the same bits. */
	private static DFEType kernelType(Object portType) {
		DFEsmValueType t = (DFEsmValueType) portType;
		if (t.isBool())
			return DFETypeFactory.dfeBool();
		return t.isSigned() ? DFETypeFactory.dfeInt(t.getTotalBits()) : DFETypeFactory.dfeUInt(t.getTotalBits());
	}

	private Object portType(String kind, String port) {
		Object type = _ManagerStateMachine.getPorts(stateMachine, kind).get(port);
		if (type == null)
			throw new MaxCompilerAPIError("State machine %s (%s) has no %s named '%s'", name,
				stateMachine.getClass().getSimpleName(), kind, port);
		return type;
	}

	/** The kernel variable that feeds input {@code port}; connect a source to it. */
	public DFEVar getInput(String port) {
		DFEVar input = inputs.get(port);
		if (input == null) {
			input = kernelType(portType(_ManagerStateMachine.INPUT, port)).newInstance(kernel);
			inputs.put(port, input);
		}
		return input;
	}

	public void connectInput(String port, DFEVar source) {
		getInput(port).connect(source);
	}

	public <T> T getOutput(String port) {
		DFEType type = kernelType(portType(_ManagerStateMachine.OUTPUT, port));
		@SuppressWarnings("unchecked")
		T output = (T) _KernelBaseTypes.node(kernel, "state machine " + name + " output " + port, type);
		return output;
	}

	private void finish() {
		_ManagerStateMachine.build(stateMachine);
		for (String port : _ManagerStateMachine.getPorts(stateMachine, _ManagerStateMachine.INPUT).keySet()) {
			DFEVar input = inputs.get(port);
			if (input == null || ((Var) _KernelBaseTypes.toImp(input)).getSource() == null)
				throw new MaxCompilerAPIError("Input '%s' of state machine %s is not connected", port, name);
		}
	}
}
