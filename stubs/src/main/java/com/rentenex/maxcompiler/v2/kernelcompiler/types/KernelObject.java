// Stand-in for MaxCompiler's kernel object: a value in a kernel's dataflow graph.
package com.rentenex.maxcompiler.v2.kernelcompiler.types;

import java.util.List;

import com.rentenex.maxcompiler.v2.kernelcompiler.Kernel;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFEVar;

public interface KernelObject<RealT extends KernelObject<RealT>> {
	enum SetDoubtOperation { OVERRIDE, OR }

	KernelType<RealT> getType();

	Kernel getKernel();

	/** All bits of this object as one variable, the first element in the lowest bits. */
	DFEVar pack();

	List<DFEVar> packToList();

	RealT connect(RealT src);

	RealT simWatch(String name);

	@Deprecated
	RealT watch(String name);

	KernelObject<?> cast(KernelType<?> type);

	void setReportOnUnused(boolean reportOnUnused);

	DoubtType getDoubtType();

	RealT castDoubtType(DoubtType doubtType);

	RealT removeDoubtInfo();

	DFEVar packWithDoubt();

	DFEVar packWithoutDoubt();

	DFEVar hasDoubt();

	RealT setDoubt(DFEVar hasDoubt);

	RealT setDoubt(boolean hasDoubt);

	RealT setDoubt(DFEVar hasDoubt, SetDoubtOperation operation);

	RealT setDoubt(boolean hasDoubt, SetDoubtOperation operation);
}
