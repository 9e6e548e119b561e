// Stand-in for MaxCompiler's standard manager: one kernel, with its streams to and from the CPU.
// With NOIO the streams go nowhere (a build that only measures the kernel).
package com.rentenex.maxcompiler.v2.managers.standard;

import com.rentenex.maxcompiler.v2.build.EngineParameters;
import com.rentenex.maxcompiler.v2.errors.MaxCompilerAPIError;
import com.rentenex.maxcompiler.v2.kernelcompiler.Kernel;
import com.rentenex.maxcompiler.v2.kernelcompiler.KernelParameters;
import com.rentenex.maxcompiler.v2.kernelcompiler.stdlib.core.IO;
import com.rentenex.maxcompiler.v2.managers.DFEManager;

public class Manager extends DFEManager {
	public enum IOType { NOIO, ALL_CPU }

	private Kernel kernel;
	private IOType ioType;

	public Manager(EngineParameters engineParameters) {
		super(engineParameters);
	}

	public KernelParameters makeKernelParameters(String kernelName) {
		return new KernelParameters(this, kernelName);
	}

	public void setKernel(Kernel kernel) {
		if (kernel == null)
			throw MaxCompilerAPIError.nullParam("kernel");
		if (this.kernel != null)
			throw new MaxCompilerAPIError("Manager %s already has its kernel", getName());
		this.kernel = kernel;
	}

	public void setIO(IOType ioType) {
		if (ioType == null)
			throw MaxCompilerAPIError.nullParam("ioType");
		this.ioType = ioType;
	}

	/** Whether a hardware build adds stream-status blocks; the stand-in builds none. */
	public void setEnableStreamStatusBlocks(boolean enable) {
	}

	@Override
	protected void buildDesign() {
		if (kernel == null)
			throw new MaxCompilerAPIError("Manager %s has no kernel (call setKernel)", getName());
		if (ioType == null)
			throw new MaxCompilerAPIError("Manager %s: the kernel's streams are not connected (call setIO)", getName());
		finishKernel(kernel);
	}

	@Override
	protected int countStreams() {
		return ioType == IOType.NOIO ? 0 : declared(kernel, IO.INPUT).size() + declared(kernel, IO.OUTPUT).size();
	}
}
