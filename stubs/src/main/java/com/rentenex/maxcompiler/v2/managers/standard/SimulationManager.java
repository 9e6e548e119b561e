// Stand-in for MaxCompiler's simulation manager: one kernel, with its streams to and from the CPU.
// Feeding data (inputs, scalars, mapped memories, cycles) is recorded after checking the names against the
// kernel's declarations; run() and runTest() build the design. Simulation needs MaxCompiler, so reading or
// checking outputs throws UnsupportedOperationException.
package com.rentenex.maxcompiler.v2.managers.standard;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.rentenex.maxcompiler.v2.errors.MaxCompilerAPIError;
import com.rentenex.maxcompiler.v2.kernelcompiler.Kernel;
import com.rentenex.maxcompiler.v2.kernelcompiler.KernelParameters;
import com.rentenex.maxcompiler.v2.kernelcompiler.stdlib.core.IO;
import com.rentenex.maxcompiler.v2.kernelcompiler.stdlib.core.Mem;
import com.rentenex.maxcompiler.v2.managers.DFEManager;
import com.rentenex.maxcompiler.v2.managers.SimulationParams;
import com.rentenex.maxcompiler.v2.utils.Bits;

public class SimulationManager extends DFEManager {
	private final List<Kernel> kernels = new ArrayList<Kernel>();
	/** Fed data by declaration kind (IO.INPUT, IO.SCALAR_INPUT, Mem.MAPPED_MEMORY), then by name. */
	private final Map<String, Map<String, Object>> fed = new LinkedHashMap<String, Map<String, Object>>();
	private int kernelCycles = -1;

	public SimulationManager(String name) {
		this(name, SimulationParams.BITACCURATE);
	}

	public SimulationManager(String name, SimulationParams params) {
		super(name, params.getDFEArchitecture());
	}

	public KernelParameters makeKernelParameters() {
		return makeKernelParameters(getName());
	}

	public KernelParameters makeKernelParameters(String kernelName) {
		return new KernelParameters(this, kernelName);
	}

	public void setKernel(Kernel kernel) {
		setKernels(kernel);
	}

	/** Sets the kernels the manager simulates (one, or two for a dual simulation). */
	protected final void setKernels(Kernel... newKernels) {
		if (!kernels.isEmpty())
			throw new MaxCompilerAPIError("Manager %s already has its kernel", getName());
		for (Kernel k : newKernels)
			if (k == null)
				throw MaxCompilerAPIError.nullParam("kernel");
		kernels.addAll(Arrays.asList(newKernels));
	}

	public void setKernelCycles(int cycles) {
		if (cycles < 0)
			throw new MaxCompilerAPIError("Manager %s: %d kernel cycles", getName(), cycles);
		kernelCycles = cycles;
	}

	public void setKernelCycles(long cycles) {
		if (cycles < 0 || cycles > Integer.MAX_VALUE)
			throw new MaxCompilerAPIError("Manager %s: %d kernel cycles", getName(), cycles);
		setKernelCycles((int) cycles);
	}

	/** Records data fed to a declared name of a kind; the name is checked now if the design is built, else when it is. */
	private void feed(String kind, String name, Object data) {
		if (name == null || data == null)
			throw MaxCompilerAPIError.nullParam(name == null ? "name" : "data");
		if (isBuilt())
			checkFed(kind, name);
		Map<String, Object> names = fed.get(kind);
		if (names == null)
			fed.put(kind, names = new LinkedHashMap<String, Object>());
		names.put(name, data);
	}

	private void checkFed(String kind, String name) {
		for (Kernel k : kernels)
			checkName(name, declared(k, kind).keySet(), kind, "kernel '" + k.getName() + "'");
	}

	public void setInputData(String name, double... data) {
		feed(IO.INPUT, name, data);
	}

	public void setInputData(String name, List<Double> data) {
		feed(IO.INPUT, name, data);
	}

	public void setInputDataLong(String name, long... data) {
		feed(IO.INPUT, name, data);
	}

	public void setInputDataRaw(String name, Bits... data) {
		feed(IO.INPUT, name, data);
	}

	public void setInputDataRaw(String name, List<Bits> data) {
		feed(IO.INPUT, name, data);
	}

	public void setScalarInput(String name, double value) {
		feed(IO.SCALAR_INPUT, name, value);
	}

	public void setScalarInput(String name, Bits value) {
		feed(IO.SCALAR_INPUT, name, value);
	}

	public void setMappedRom(String name, Bits... contents) {
		feed(Mem.MAPPED_MEMORY, name, contents);
	}

	/** Builds the design (if not built); the simulation itself needs MaxCompiler. */
	public void run() {
		build();
	}

	/** Builds the design (if not built); the simulation itself needs MaxCompiler. */
	public void runTest() {
		build();
	}

	@Override
	protected void buildDesign() {
		if (kernels.isEmpty())
			throw new MaxCompilerAPIError("Manager %s has no kernel (call setKernel)", getName());
		for (Kernel k : kernels)
			finishKernel(k);
		for (Map.Entry<String, Map<String, Object>> kind : fed.entrySet())
			for (String name : kind.getValue().keySet())
				checkFed(kind.getKey(), name);
	}

	@Override
	protected int countStreams() {
		int n = 0;
		for (Kernel k : kernels)
			n += declared(k, IO.INPUT).size() + declared(k, IO.OUTPUT).size();
		return n;
	}

	/** Reading simulation results: not possible on the stand-in. */
	protected final UnsupportedOperationException noSimulation(String what, String name) {
		return new UnsupportedOperationException(getClass().getSimpleName() + "." + what + "(\"" + name + "\") on " + getName()
			+ ": simulation needs MaxCompiler (the stand-in builds the design but does not simulate it)");
	}

	public List<Double> getOutputData(String name) {
		throw noSimulation("getOutputData", name);
	}

	public double[] getOutputDataArray(String name) {
		throw noSimulation("getOutputDataArray", name);
	}

	public long[] getOutputDataLongArray(String name) {
		throw noSimulation("getOutputDataLongArray", name);
	}

	public List<Bits> getOutputDataRaw(String name) {
		throw noSimulation("getOutputDataRaw", name);
	}

	public Bits[] getOutputDataRawArray(String name) {
		throw noSimulation("getOutputDataRawArray", name);
	}

	public void checkOutputData(String name, double... expected) {
		throw noSimulation("checkOutputData", name);
	}

	public void checkOutputDataLong(String name, long... expected) {
		throw noSimulation("checkOutputDataLong", name);
	}

	public void checkOutputDataRaw(String name, Bits... expected) {
		throw noSimulation("checkOutputDataRaw", name);
	}

	/** Prints the simulated outputs: not possible on the stand-in. */
	public void dumpOutput() {
		throw noSimulation("dumpOutput", "");
	}
}
