// Stand-in for MaxCompiler's kernel I/O library: named stream and scalar inputs and outputs.
// Each name is declared once in the kernel; a manager checks its streams against these names.
package com.rentenex.maxcompiler.v2.kernelcompiler.stdlib.core;

import com.rentenex.maxcompiler.v2.errors.MaxCompilerAPIError;
import com.rentenex.maxcompiler.v2.kernelcompiler.KernelLib;
import com.rentenex.maxcompiler.v2.kernelcompiler._Kernel;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.KernelObject;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.KernelType;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFETypeFactory;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFEVar;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.base._KernelBaseTypes;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.composite.DFEStruct;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.composite.DFEStructType;
import com.rentenex.photon.core.Node;
import com.rentenex.photon.core.PhotonDesignData;
import com.rentenex.photon.core.Var;
import com.rentenex.photon.core.VarTyped;
import com.rentenex.photon.nodes.NodeInput;

public class IO {
	public static final String INPUT = "input";
	public static final String OUTPUT = "output";
	public static final String SCALAR_INPUT = "scalar input";
	public static final String SCALAR_OUTPUT = "scalar output";
	/** Variables watched in simulation, by watch name. */
	public static final String WATCH = "watch";

	final KernelLib owner;
	private int inputRegistering;

	public IO(KernelLib owner) {
		this.owner = owner;
	}

	private <T extends KernelObject<T>> T port(String kind, String name, KernelType<T> type, DFEVar... controls) {
		PhotonDesignData design = _Kernel.getPhotonDesignData(owner);
		design.declare(kind, name, type);
		Node node = kind.equals(INPUT) ? new NodeInput(design, name) : new Node(design, kind + " " + name);
		for (DFEVar control : controls)
			node.addOperand((Var) _KernelBaseTypes.toImp(control));
		return type.unpack(_KernelBaseTypes.fromImp(owner, new VarTyped(design, DFETypeFactory.dfeRawBits(type.getTotalBits()), node)));
	}

	private <T extends KernelObject<T>> T sink(String kind, String name, KernelType<T> type, DFEVar... controls) {
		_Kernel.getPhotonDesignData(owner).declare(kind, name, type);
		T value = type.newInstance(owner);
		DFEVar[] operands = new DFEVar[controls.length + 1];
		operands[0] = value.pack();
		System.arraycopy(controls, 0, operands, 1, controls.length);
		_KernelBaseTypes.node(owner, kind + " " + name, DFETypeFactory.dfeBool(), operands);
		return value;
	}

	public <T extends KernelObject<T>> T input(String name, KernelType<T> type) {
		return port(INPUT, name, type);
	}

	public <T extends KernelObject<T>> T input(String name, KernelType<T> type, DFEVar enable) {
		return port(INPUT, name, type, enable);
	}

	public <T extends KernelObject<T>> T output(String name, KernelType<T> type) {
		return sink(OUTPUT, name, type);
	}

	public <T extends KernelObject<T>> T output(String name, KernelType<T> type, DFEVar enable) {
		return sink(OUTPUT, name, type, enable);
	}

	public <T extends KernelObject<T>> void output(String name, T value, KernelType<T> type) {
		output(name, type).connect(value);
	}

	public <T extends KernelObject<T>> void output(String name, T value, KernelType<T> type, DFEVar enable) {
		output(name, type, enable).connect(value);
	}

	/** Whether inputs get a register stage; the stand-in only keeps the stack balanced. */
	public void pushInputRegistering(boolean register) {
		inputRegistering++;
	}

	public void popInputRegistering() {
		if (inputRegistering-- == 0)
			throw new MaxCompilerAPIError("popInputRegistering without a matching push");
	}

	/** Placement hints between two named streams; both must be declared. */
	public void forceExactIOSeparation(String first, String second, int cycles) {
		checkDeclared(first);
		checkDeclared(second);
	}

	public void forceOutputsTogether(String first, String second) {
		checkDeclared(first);
		checkDeclared(second);
	}

	private void checkDeclared(String name) {
		PhotonDesignData design = _Kernel.getPhotonDesignData(owner);
		if (!design.getDeclared(INPUT).containsKey(name) && !design.getDeclared(OUTPUT).containsKey(name))
			throw new MaxCompilerAPIError("No stream named '" + name + "' in kernel " + design.getName());
	}

	/** How a non-blocking input finds the end of a frame. */
	public enum DelimiterMode { FRAME_LENGTH, EOF_POSITION }

	public enum NonBlockingMode { NO_TRICKLING, TRICKLING }

	/** The data of a non-blocking input and whether it is valid this tick. */
	public static class NonBlockingInput<T extends KernelObject<T>> {
		public final T data;
		public final DFEVar valid;

		NonBlockingInput(T data, DFEVar valid) {
			this.data = data;
			this.valid = valid;
		}
	}

	/** An input that never stalls the kernel; its frame delimiter is the bit at {@code delimiterPosition}. */
	public <T extends KernelObject<T>> NonBlockingInput<T> nonBlockingInput(String name, KernelType<T> type, DFEVar control,
		int delimiterPosition, DelimiterMode delimiterMode, int latency, NonBlockingMode mode) {
		if (delimiterPosition < 0 || delimiterPosition >= type.getTotalBits())
			throw new MaxCompilerAPIError("Delimiter position %d outside %d bits", delimiterPosition, type.getTotalBits());
		T data = port(INPUT, name, type, control);
		return new NonBlockingInput<T>(data, _KernelBaseTypes.node(owner, "valid " + name, DFETypeFactory.dfeBool(), data.pack()));
	}

	public enum ArbitrationStrategy { PRIORITY, ROUND_ROBIN }

	/**
	 * One input fed by several named input streams, which an arbiter takes packet by packet; a packet's
	 * length is the field of {@code lengthBits} bits at {@code lengthOffset}, scaled by {@code lengthScale}.
	 * The result is a struct whose field "data" has {@code type}.
	 */
	public DFEStruct arbitratedInput(KernelType<?> type, ArbitrationStrategy strategy, int lengthOffset, int lengthBits,
		double lengthScale, String... names) {
		if (names.length < 1 || lengthOffset < 0 || lengthBits < 1 || lengthOffset + lengthBits > type.getTotalBits())
			throw new MaxCompilerAPIError("Bad arbitrated input: %d inputs, length field [%d, %d) of %d bits",
				names.length, lengthOffset, lengthOffset + lengthBits, type.getTotalBits());
		PhotonDesignData design = _Kernel.getPhotonDesignData(owner);
		for (String name : names)
			design.declare(INPUT, name, type);
		DFEStructType packetType = new DFEStructType(DFEStructType.sft("data", type));
		return packetType.unpack(_KernelBaseTypes.node(owner, "arbitrated input", DFETypeFactory.dfeRawBits(type.getTotalBits())));
	}

	public <T extends KernelObject<T>> T scalarInput(String name, KernelType<T> type) {
		return port(SCALAR_INPUT, name, type);
	}

	public <T extends KernelObject<T>> T scalarOutput(String name, KernelType<T> type) {
		return sink(SCALAR_OUTPUT, name, type);
	}

	public <T extends KernelObject<T>> void scalarOutput(String name, T value, KernelType<T> type) {
		scalarOutput(name, type).connect(value);
	}
}
