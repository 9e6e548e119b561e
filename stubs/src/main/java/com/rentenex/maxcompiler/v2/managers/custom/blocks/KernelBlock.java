// Stand-in for MaxCompiler's kernel block: a kernel placed in a custom manager.
// Its links are the kernel's named stream inputs and outputs, checked against the kernel's declarations when
// the manager builds.
package com.rentenex.maxcompiler.v2.managers.custom.blocks;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.rentenex.maxcompiler.v2.errors.MaxCompilerAPIError;
import com.rentenex.maxcompiler.v2.kernelcompiler.Kernel;
import com.rentenex.maxcompiler.v2.kernelcompiler._Kernel;
import com.rentenex.maxcompiler.v2.kernelcompiler.stdlib.core.IO;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.KernelType;
import com.rentenex.maxcompiler.v2.managers.custom.CustomManager;
import com.rentenex.maxcompiler.v2.managers.custom.DFELink;
import com.rentenex.maxcompiler.v2.managers.custom._CustomManagers;

public class KernelBlock {
	private final CustomManager manager;
	private final Kernel kernel;

	/** Made by CustomManager.addKernel. */
	public KernelBlock(CustomManager manager, Kernel kernel) {
		this.manager = manager;
		this.kernel = kernel;
	}

	private DFELink port(String name, boolean input) {
		if (name == null)
			throw MaxCompilerAPIError.nullParam("name");
		String kind = input ? IO.INPUT : IO.OUTPUT;
		return _CustomManagers.port(manager, kernel.getName(), name, input, () -> {
			Object type = _Kernel.getPhotonDesignData(kernel).getDeclared(kind).get(name);
			if (type == null)
				throw new MaxCompilerAPIError("Kernel '%s' has no %s '%s'", kernel.getName(), kind, name);
			return ((KernelType<?>) type).getTotalBits();
		}, _CustomManagers.PUSH);
	}

	public DFELink getInput(String name) {
		return port(name, true);
	}

	public DFELink getOutput(String name) {
		return port(name, false);
	}

	private List<String> declared(String kind) {
		Map<String, Object> names = _Kernel.getPhotonDesignData(kernel).getDeclared(kind);
		return new ArrayList<String>(names.keySet());
	}

	/** The names of the kernel's stream inputs, in declaration order. */
	public List<String> getAllInputs() {
		return declared(IO.INPUT);
	}

	public List<String> getAllOutputs() {
		return declared(IO.OUTPUT);
	}
}
