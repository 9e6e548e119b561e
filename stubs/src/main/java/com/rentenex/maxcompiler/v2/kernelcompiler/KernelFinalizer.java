// Stand-in for MaxCompiler's kernel finalizer: called once when the kernel is built.
package com.rentenex.maxcompiler.v2.kernelcompiler;

public interface KernelFinalizer {
	void finalizeKernel(Kernel kernel);
}
