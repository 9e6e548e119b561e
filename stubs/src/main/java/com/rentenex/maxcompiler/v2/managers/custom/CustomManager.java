// Stand-in for MaxCompiler's custom manager: a design of blocks connected by streams.
// It records the kernels, state machines, fanouts, streams to and from the CPU and on-card memory, and engine
// interfaces of a design, and how they are connected. Building checks every name against the kernels' and state
// machines' declarations and that every port and stream is connected.
package com.rentenex.maxcompiler.v2.managers.custom;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.IntSupplier;
import java.util.function.Supplier;

import com.rentenex.maxcompiler.v2.build.EngineParameters;
import com.rentenex.maxcompiler.v2.errors.MaxCompilerAPIError;
import com.rentenex.maxcompiler.v2.kernelcompiler.Kernel;
import com.rentenex.maxcompiler.v2.kernelcompiler.KernelConfiguration;
import com.rentenex.maxcompiler.v2.kernelcompiler.KernelParameters;
import com.rentenex.maxcompiler.v2.kernelcompiler.stdlib.core.IO;
import com.rentenex.maxcompiler.v2.managers.BuildConfig;
import com.rentenex.maxcompiler.v2.managers.DFEManager;
import com.rentenex.maxcompiler.v2.managers.custom.blocks.Fanout;
import com.rentenex.maxcompiler.v2.managers.custom.blocks.KernelBlock;
import com.rentenex.maxcompiler.v2.managers.custom.blocks.StateMachineBlock;
import com.rentenex.maxcompiler.v2.managers.custom.stdlib.DebugLevel;
import com.rentenex.maxcompiler.v2.managers.custom.stdlib.MemoryControlGroup;
import com.rentenex.maxcompiler.v2.managers.custom.stdlib.MemoryControllerConfig;
import com.rentenex.maxcompiler.v2.managers.engine_interfaces.EngineInterface;
import com.rentenex.maxcompiler.v2.statemachine.manager.ManagerStateMachine;
import com.rentenex.maxcompiler.v2.statemachine.manager._ManagerStateMachine;
import com.rentenex.maxeleros.StreamingInterfaceType;
import com.rentenex.maxeleros.managercompiler.configuration.ManagerConfiguration;

/**
 * Keeps a design as named blocks and named CPU or memory streams, with every port and stream held
 * as a DFELink in links; port() makes a block's port on first use, and stream() makes a stream
 * once. buildDesign first finishes every kernel and state machine so that their declared ports
 * exist. It then checks each block's used ports against those declarations and that every declared
 * port and every stream is connected, and finally checks engine-interface names and the test
 * bench. Hardware settings are accepted but not kept, unlike the library's manager, which applies
 * them in the hardware build.
 */
public class CustomManager extends DFEManager {
	static final String FROM_CPU = "from the CPU";
	static final String TO_CPU = "to the CPU";
	static final String FROM_MEMORY = "from on-card memory";
	static final String TO_MEMORY = "to on-card memory";
	/** The block that receives the commands of command-driven memory streams. */
	private static final String MEMORY_COMMANDS = "onCardMemoryCommands";

	/** Manager settings of a hardware build, which the stand-in does not keep. */
	public static class Config {
		public void setMemoryControllerConfig(MemoryControllerConfig config) {
		}

		public void setDefaultStreamClockFrequency(int mhz) {
		}

		public void setOnCardMemoryFrequency(int mhz) {
		}

		public void setAllowNonMultipleTransitions(boolean allow) {
		}
	}

	/** Debug settings of a hardware build, which the stand-in does not keep. */
	public static class Debug {
		public void setDebugLevel(DebugLevel level) {
		}
	}

	/** A block of the design: a kernel, a state machine, a fanout or a library's IP block (object null). */
	static final class Block {
		final String name;
		final String kind;
		final Object object;
		final Map<String, DFELink> inputs = new LinkedHashMap<String, DFELink>();
		final Map<String, DFELink> outputs = new LinkedHashMap<String, DFELink>();

		Block(String name, String kind, Object object) {
			this.name = name;
			this.kind = kind;
			this.object = object;
		}
	}

	public final Config config = new Config();
	public final Debug debug = new Debug();
	private final Map<String, Block> blocks = new LinkedHashMap<String, Block>();
	private final Map<String, DFELink> streams = new LinkedHashMap<String, DFELink>();
	private final Map<String, String> streamKinds = new LinkedHashMap<String, String>();
	private final List<DFELink> links = new ArrayList<DFELink>();
	private final List<EngineInterface> engineInterfaces = new ArrayList<EngineInterface>();
	private final Deque<ManagerClock> defaultClocks = new ArrayDeque<ManagerClock>();
	private final ManagerConfiguration managerConfiguration = new ManagerConfiguration();
	private BuildConfig buildConfig = new BuildConfig(BuildConfig.Level.FULL_BUILD);
	private HDLTestBench testBench;

	public CustomManager(EngineParameters engineParameters) {
		super(engineParameters);
	}

	// ---- kernels, state machines and fanouts

	public KernelParameters makeKernelParameters(String kernelName) {
		return new KernelParameters(this, kernelName);
	}

	/** Kernel parameters with a configuration of their own (recorded only). */
	public KernelParameters makeKernelParameters(String kernelName, KernelConfiguration config) {
		if (config == null)
			throw MaxCompilerAPIError.nullParam("config");
		// This stub only null-checks the configuration and then drops it, while in the library
		// kernels made from these parameters use it.
		return makeKernelParameters(kernelName);
	}

	public KernelBlock addKernel(Kernel kernel) {
		if (kernel == null)
			throw MaxCompilerAPIError.nullParam("kernel");
		addBlock(kernel.getName(), "kernel", kernel);
		return new KernelBlock(this, kernel);
	}

	public StateMachineBlock addStateMachine(String name, ManagerStateMachine stateMachine) {
		if (stateMachine == null)
			throw MaxCompilerAPIError.nullParam("stateMachine");
		addBlock(name, "state machine", stateMachine);
		return new StateMachineBlock(this, name, stateMachine);
	}

	public Fanout fanout(String name) {
		addBlock(name, "fanout", null);
		return new Fanout(this, name);
	}

	void addBlock(String name, String kind, Object object) {
		if (name == null)
			throw MaxCompilerAPIError.nullParam("name");
		if (blocks.containsKey(name))
			throw new MaxCompilerAPIError("Manager %s already has a block named '%s'", getName(), name);
		blocks.put(name, new Block(name, kind, object));
	}

	DFELink port(String blockName, String portName, boolean input, IntSupplier width, Supplier<StreamingInterfaceType> interfaceType) {
		Block block = blocks.get(blockName);
		if (block == null)
			throw new MaxCompilerAPIError("Manager %s has no block named '%s'", getName(), blockName);
		Map<String, DFELink> ports = input ? block.inputs : block.outputs;
		DFELink link = ports.get(portName);
		if (link == null) {
			link = new DFELink(this, blockName + "_" + portName, (input ? "input" : "output") + " '" + portName + "' of " + block.kind + " '" + blockName + "'",
				input, width, interfaceType);
			ports.put(portName, link);
			links.add(link);
		}
		return link;
	}

	// ---- streams to and from the CPU and on-card memory

	DFELink stream(String name, String kind, boolean input, IntSupplier width, Supplier<StreamingInterfaceType> interfaceType) {
		if (name == null)
			throw MaxCompilerAPIError.nullParam("name");
		if (streams.containsKey(name))
			throw new MaxCompilerAPIError("Manager %s already has a stream named '%s'", getName(), name);
		DFELink link = new DFELink(this, name, "stream '" + name + "' " + kind, input, width, interfaceType);
		streams.put(name, link);
		streamKinds.put(name, kind);
		links.add(link);
		return link;
	}

	public DFELink addStreamFromCPU(String name) {
		return stream(name, FROM_CPU, false, null, _CustomManagers.PUSH);
	}

	public DFELink addStreamToCPU(String name) {
		return stream(name, TO_CPU, true, null, _CustomManagers.PUSH);
	}

	/** A stream into on-card memory written at addresses of an access pattern. */
	public DFELink addStreamToOnCardMemory(String name, MemoryControlGroup.MemoryAccessPattern pattern) {
		if (pattern == null)
			throw MaxCompilerAPIError.nullParam("pattern");
		return stream(name, TO_MEMORY, true, null, _CustomManagers.PUSH);
	}

	/** A stream into on-card memory written at addresses of a memory control group. */
	public DFELink addStreamToOnCardMemory(String name, MemoryControlGroup group) {
		if (group == null)
			throw MaxCompilerAPIError.nullParam("group");
		return stream(name, TO_MEMORY, true, null, _CustomManagers.PUSH);
	}

	/** A stream into on-card memory written at addresses that a command stream gives. */
	public DFELink addStreamToOnCardMemory(String name, DFELink commands) {
		DFELink link = stream(name, TO_MEMORY, true, null, _CustomManagers.PUSH);
		commands(name).connect(commands);
		return link;
	}

	public DFELink addStreamFromOnCardMemory(String name, MemoryControlGroup.MemoryAccessPattern pattern) {
		if (pattern == null)
			throw MaxCompilerAPIError.nullParam("pattern");
		return stream(name, FROM_MEMORY, false, null, _CustomManagers.PUSH);
	}

	/** A stream read from on-card memory at addresses that a command stream gives. */
	public DFELink addStreamFromOnCardMemory(String name, DFELink commands) {
		DFELink link = stream(name, FROM_MEMORY, false, null, _CustomManagers.PUSH);
		commands(name).connect(commands);
		return link;
	}

	/** The input of the memory controller that takes the commands of memory stream {@code name}. */
	private DFELink commands(String name) {
		if (!blocks.containsKey(MEMORY_COMMANDS))
			addBlock(MEMORY_COMMANDS, "memory controller", null);
		return port(MEMORY_COMMANDS, name, true, null, _CustomManagers.PUSH);
	}

	public MemoryControlGroup addMemoryControlGroup(String name, MemoryControlGroup.MemoryAccessPattern pattern) {
		if (name == null || pattern == null)
			throw MaxCompilerAPIError.nullParam(name == null ? "name" : "pattern");
		return new MemoryControlGroup(name, pattern);
	}

	/** Records whether a memory stream hides the memory's parity bits. */
	public void setEnableHideMemoryParityBits(DFELink memoryStream, boolean hide) {
		if (memoryStream == null)
			throw MaxCompilerAPIError.nullParam("memoryStream");
		// This stub only checks that the link is one of this manager's on-card memory streams and
		// does not store the hide flag, whereas the library applies it to the stream.
		String kind = streams.get(memoryStream.name) == memoryStream ? streamKinds.get(memoryStream.name) : null;
		if (!TO_MEMORY.equals(kind) && !FROM_MEMORY.equals(kind))
			throw new MaxCompilerAPIError("%s is not an on-card memory stream", memoryStream.description);
	}

	// ---- interfaces, settings and clocks

	/** Records an engine interface; its names are checked when the manager builds. */
	public void createSLiCinterface(EngineInterface engineInterface) {
		if (engineInterface == null)
			throw MaxCompilerAPIError.nullParam("engineInterface");
		engineInterfaces.add(engineInterface);
	}

	public void setBuildConfig(BuildConfig buildConfig) {
		if (buildConfig == null)
			throw MaxCompilerAPIError.nullParam("buildConfig");
		this.buildConfig = buildConfig;
	}

	public BuildConfig getBuildConfig() {
		return buildConfig;
	}

	public ManagerConfiguration getManagerConfiguration() {
		return managerConfiguration;
	}

	public HDLTestBench getHDLTestBench() {
		if (testBench == null)
			testBench = new HDLTestBench(this);
		return testBench;
	}

	/** Makes {@code clock} the clock of blocks added from now on, until popDefaultClock. */
	public void pushDefaultClock(ManagerClock clock) {
		if (clock == null)
			throw MaxCompilerAPIError.nullParam("clock");
		// In this stub the stack only balances pushes and pops, and no block reads its top, while
		// in the library blocks added in the meantime run on that clock.
		defaultClocks.push(clock);
	}

	public void popDefaultClock() {
		if (defaultClocks.isEmpty())
			throw new MaxCompilerAPIError("popDefaultClock without a pushDefaultClock in manager %s", getName());
		defaultClocks.pop();
	}

	public void setCPUStreamClock(ManagerClock clock) {
		// This stub does only the null check and does not apply the clock, unlike the library,
		// which sets the clock of the CPU streams.
		if (clock == null)
			throw MaxCompilerAPIError.nullParam("clock");
	}

	// ---- building

	/** The names of the streams of some kinds. */
	Set<String> streamNames(String... kinds) {
		Set<String> names = new LinkedHashSet<String>();
		for (Map.Entry<String, String> s : streamKinds.entrySet())
			for (String kind : kinds)
				if (s.getValue().equals(kind))
					names.add(s.getKey());
		return names;
	}

	/** Fails unless {@code name} is a stream of one of the kinds. */
	void checkStream(String name, String what, String... kinds) {
		checkName(name, streamNames(kinds), what, "manager " + getName());
	}

	private static Set<String> union(Map<String, Object> a, Map<String, Object> b) {
		Set<String> names = new LinkedHashSet<String>(a.keySet());
		names.addAll(b.keySet());
		return names;
	}

	@Override
	protected void buildDesign() {
		for (Block b : blocks.values()) {
			if (b.object instanceof Kernel)
				finishKernel((Kernel) b.object);
			else if (b.object instanceof ManagerStateMachine)
				buildStateMachine((ManagerStateMachine) b.object);
		}
		for (Block b : blocks.values()) {
			Set<String> inputs, outputs;
			if (b.object instanceof Kernel) {
				inputs = declared((Kernel) b.object, IO.INPUT).keySet();
				outputs = declared((Kernel) b.object, IO.OUTPUT).keySet();
			} else if (b.object instanceof ManagerStateMachine) {
				ManagerStateMachine sm = (ManagerStateMachine) b.object;
				inputs = union(_ManagerStateMachine.getPorts(sm, _ManagerStateMachine.PUSH_INPUT), _ManagerStateMachine.getPorts(sm, _ManagerStateMachine.PULL_INPUT));
				outputs = union(_ManagerStateMachine.getPorts(sm, _ManagerStateMachine.PUSH_OUTPUT), _ManagerStateMachine.getPorts(sm, _ManagerStateMachine.PULL_OUTPUT));
			} else {
				// a fanout has its one input; a library block has the ports it made
				inputs = b.kind.equals("fanout") ? Collections.singleton(Fanout.INPUT) : b.inputs.keySet();
				outputs = b.outputs.keySet();
			}
			checkPorts(b, "input", inputs, b.inputs);
			checkPorts(b, "output", outputs, b.outputs);
		}
		for (DFELink s : streams.values())
			if (!s.isConnected())
				throw new MaxCompilerAPIError("Manager %s: %s is not connected", getName(), s.description);
		for (EngineInterface e : engineInterfaces)
			checkEngineInterface(e);
		if (testBench != null)
			testBench.checkNames();
	}

	private void checkPorts(Block b, String kind, Set<String> declared, Map<String, DFELink> used) {
		String owner = b.kind + " '" + b.name + "'";
		for (String name : used.keySet())
			checkName(name, declared, kind, owner);
		for (String name : declared) {
			DFELink link = used.get(name);
			if (link == null || !link.isConnected())
				throw new MaxCompilerAPIError("Manager %s: %s '%s' of %s is not connected", getName(), kind, name, owner);
		}
	}

	private void checkEngineInterface(EngineInterface e) {
		try {
			for (String[] use : e.getNamesUsed())
				checkEngineInterfaceName(use[0], use[1], use.length > 2 ? use[2] : null);
		} catch (MaxCompilerAPIError error) {
			throw new MaxCompilerAPIError("Engine interface '%s': %s", e.getName(), error.getMessage());
		}
	}

	private void checkEngineInterfaceName(String kind, String name, String blockName) {
		if (kind.equals(EngineInterface.KERNEL)) {
			Block b = blocks.get(name);
			if (b == null || !(b.object instanceof Kernel))
				throw new MaxCompilerAPIError("manager %s has no kernel '%s'", getName(), name);
		} else if (kind.equals(EngineInterface.SCALAR)) {
			Block b = blocks.get(blockName);
			Set<String> scalars;
			if (b != null && b.object instanceof Kernel)
				scalars = declared((Kernel) b.object, IO.SCALAR_INPUT).keySet();
			else if (b != null && b.object instanceof ManagerStateMachine)
				scalars = _ManagerStateMachine.getPorts((ManagerStateMachine) b.object, _ManagerStateMachine.SCALAR_INPUT).keySet();
			else
				throw new MaxCompilerAPIError("manager %s has no kernel or state machine '%s'", getName(), blockName);
			checkName(name, scalars, "scalar input", b.kind + " '" + b.name + "'");
		} else if (kind.equals(EngineInterface.STREAM))
			checkStream(name, "CPU stream", FROM_CPU, TO_CPU);
		else if (kind.equals(EngineInterface.MEMORY))
			checkStream(name, "on-card memory stream", FROM_MEMORY, TO_MEMORY);
		else {
			String[] ends = name.split("->", -1);
			Block b = blocks.get(ends[0]);
			if (ends.length != 2 || b == null || !b.kind.equals("fanout"))
				throw new MaxCompilerAPIError("route '%s' is not of the form <fanout>-><output>", name);
			checkName(ends[1], b.outputs.keySet(), "output", "fanout '" + b.name + "'");
		}
	}

	@Override
	protected int countStreams() {
		int n = 0;
		for (DFELink l : links)
			if (l.input && l.source != null)
				n++;
		return n;
	}
}
