// Stand-in for MaxCompiler's dual simulation manager: two kernels (A and B) fed the same data.
// Names fed must be declared by both; building finishes both kernels. Comparing their outputs needs MaxCompiler.
package com.rentenex.maxcompiler.v2.managers.standard;

import com.rentenex.maxcompiler.v2.kernelcompiler.Kernel;
import com.rentenex.maxcompiler.v2.kernelcompiler.KernelParameters;

public class _DualSimulationManager extends SimulationManager {
	/** Simulate both kernels side by side, or only kernel A. */
	public enum DualSimMode { PARALLEL, A_ONLY }

	private final DualSimMode mode;

	public _DualSimulationManager(String name, DualSimMode mode) {
		super(name);
		if (mode == null)
			throw com.rentenex.maxcompiler.v2.errors.MaxCompilerAPIError.nullParam("mode");
		this.mode = mode;
	}

	public KernelParameters makeKernelParameters_A() {
		return makeKernelParameters(getName() + "_A");
	}

	public KernelParameters makeKernelParameters_B() {
		return makeKernelParameters(getName() + "_B");
	}

	/** The manager of kernel A, for errors about it: this manager, which runs both kernels. */
	public SimulationManager getManager_A() {
		return this;
	}

	public void setKernels(Kernel kernelA, Kernel kernelB) {
		super.setKernels(kernelA, kernelB);
	}

	/** Builds the design (if not built); the named simulation run needs MaxCompiler. */
	public void run(String runName) {
		build();
	}
}
