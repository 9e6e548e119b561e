// Stand-in for MaxCompiler's kernel: the dataflow graph a manager builds into a design.
package com.rentenex.maxcompiler.v2.kernelcompiler;

import java.util.ArrayList;
import java.util.List;

import com.rentenex.maxcompiler.v2.kernelcompiler.stdlib.core.Flush;
import com.rentenex.maxcompiler.v2.managers.DFEManager;
import com.rentenex.photon.core.PhotonDesignData;

public class Kernel extends KernelLib {
	private final KernelParameters parameters;
	final PhotonDesignData design;
	private final List<KernelFinalizer> finalizers = new ArrayList<KernelFinalizer>();
	public final Flush flush = new Flush();

	protected Kernel(KernelParameters parameters) {
		this.parameters = parameters;
		this.design = new PhotonDesignData(parameters.getName());
	}

	@Override
	public Kernel getKernel() {
		return this;
	}

	public String getName() {
		return parameters.getName();
	}

	@Override
	public DFEManager getManager() {
		return parameters.getManager();
	}

	public void addKernelFinalizer(KernelFinalizer finalizer) {
		finalizers.add(finalizer);
	}

	/** Runs the finalizers; the manager calls it once when it builds the design. */
	void finish() {
		for (int i = 0; i < finalizers.size(); i++)
			finalizers.get(i).finalizeKernel(this);
	}
}
