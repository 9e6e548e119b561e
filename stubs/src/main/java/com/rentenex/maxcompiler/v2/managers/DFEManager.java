// Stand-in for MaxCompiler's manager base: a design of kernels (and state machines) that a manager builds.
// Building finishes each kernel and state machine once, lets the manager check its names and connections,
// then prints one summary line. Nothing is simulated or written to disk.
package com.rentenex.maxcompiler.v2.managers;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import com.rentenex.maxcompiler.v2.build.EngineParameters;
import com.rentenex.maxcompiler.v2.errors.MaxCompilerAPIError;
import com.rentenex.maxcompiler.v2.kernelcompiler.Kernel;
import com.rentenex.maxcompiler.v2.kernelcompiler.KernelConfiguration;
import com.rentenex.maxcompiler.v2.kernelcompiler._Kernel;
import com.rentenex.maxcompiler.v2.statemachine.StateMachine;
import com.rentenex.maxcompiler.v2.statemachine.manager._ManagerStateMachine;
import com.rentenex.photon.configuration.PhotonKernelConfiguration;
import com.rentenex.photon.configuration.PhotonPlatform;

public abstract class DFEManager {
	private final String name;
	private final EngineParameters engineParameters;
	private final KernelConfiguration kernelConfig;
	private final Map<String, Long> maxFileConstants = new LinkedHashMap<String, Long>();
	private final Map<String, String> maxFileStringConstants = new LinkedHashMap<String, String>();
	private final Set<Kernel> finishedKernels = new LinkedHashSet<Kernel>();
	private final Set<StateMachine> builtStateMachines = new LinkedHashSet<StateMachine>();
	private boolean built;

	/** A manager for a build described by engine parameters; its name is their build name. */
	protected DFEManager(EngineParameters engineParameters) {
		if (engineParameters == null)
			throw MaxCompilerAPIError.nullParam("engineParameters");
		this.engineParameters = engineParameters;
		this.name = engineParameters.getBuildName();
		this.kernelConfig = kernelConfig(engineParameters.getDFEModel().getDFEArchitecture());
	}

	/** A manager without engine parameters (a simulation manager), for a design of the given architecture. */
	protected DFEManager(String name, DFEArchitecture architecture) {
		if (name == null)
			throw MaxCompilerAPIError.nullParam("name");
		this.engineParameters = null;
		this.name = name;
		this.kernelConfig = kernelConfig(architecture);
	}

	private static KernelConfiguration kernelConfig(DFEArchitecture architecture) {
		return new KernelConfiguration(new PhotonKernelConfiguration(PhotonPlatform.of(architecture)));
	}

	public String getName() {
		return name;
	}

	public EngineParameters getEngineParameters() {
		if (engineParameters == null)
			throw new MaxCompilerAPIError("Manager %s is a simulation manager and has no engine parameters", name);
		return engineParameters;
	}

	/** True unless the design is built for a real DFE (a simulation manager is always a simulation). */
	public boolean isTargetSimulation() {
		return engineParameters == null || engineParameters.getTarget() != EngineParameters.Target.DFE;
	}

	/** The configuration that kernels made from now on use. */
	public KernelConfiguration getCurrentKernelConfig() {
		return kernelConfig;
	}

	/** Prints a message (a format string with its arguments) for the manager. */
	public void logMsg(String format, Object... args) {
		String message = String.format(format, args);
		System.out.println(name + ": " + (message.endsWith("\n") ? message.substring(0, message.length() - 1) : message));
	}

	/** Records a named constant of the max file. */
	public void addMaxFileConstant(String constantName, int value) {
		maxFileConstants.put(constantName, (long) value);
	}

	/** Records a named string constant of the max file. */
	public void addMaxFileStringConstant(String constantName, String value) {
		maxFileStringConstants.put(constantName, value);
	}

	/** Builds the design once; later calls do nothing. */
	public void build() {
		if (built)
			return;
		built = true;
		buildDesign();
		int kernels = finishedKernels.size();
		int stateMachines = builtStateMachines.size();
		int streams = countStreams();
		System.out.println(name + ": built on the MaxCompiler stand-in: " + count(kernels, "kernel") + ", "
			+ count(stateMachines, "state machine") + ", " + count(streams, "stream") + " (no simulation, no hardware build)");
	}

	private static String count(int n, String what) {
		return n + " " + what + (n == 1 ? "" : "s");
	}

	/** True once build() has started. */
	protected final boolean isBuilt() {
		return built;
	}

	/** Finishes the manager's kernels and state machines (finishKernel, buildStateMachine), then checks the design. */
	protected abstract void buildDesign();

	/** The number of streams of the built design. */
	protected abstract int countStreams();

	/** Runs a kernel's finalizers, once. */
	protected final void finishKernel(Kernel kernel) {
		if (finishedKernels.add(kernel))
			_Kernel.finish(kernel);
	}

	/** Runs a state machine's nextState and outputFunction, once. */
	protected final void buildStateMachine(StateMachine stateMachine) {
		if (builtStateMachines.add(stateMachine))
			_ManagerStateMachine.build(stateMachine);
	}

	/** The declared ports of a kind (IO.INPUT, IO.SCALAR_INPUT, Mem.MAPPED_MEMORY, ...) of a kernel: name -> type. */
	protected static Map<String, Object> declared(Kernel kernel, String kind) {
		return _Kernel.getPhotonDesignData(kernel).getDeclared(kind);
	}

	/** Fails unless {@code name} is one of {@code names}, the {@code kind}s (input, scalar input, ...) of {@code owner}. */
	protected static void checkName(String name, Set<String> names, String kind, String owner) {
		if (!names.contains(name))
			throw new MaxCompilerAPIError("%s has no %s '%s' (it has: %s)", owner, kind, name,
				names.isEmpty() ? "none" : String.join(", ", names));
	}
}
