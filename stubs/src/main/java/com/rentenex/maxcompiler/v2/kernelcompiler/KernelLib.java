// Stand-in for MaxCompiler's kernel library base: the standard libraries of the kernel it belongs to.
package com.rentenex.maxcompiler.v2.kernelcompiler;

import com.rentenex.maxcompiler.v2.errors.MaxCompilerAPIError;
import com.rentenex.maxcompiler.v2.kernelcompiler.stdlib.core.Constant;
import com.rentenex.maxcompiler.v2.kernelcompiler.stdlib.core.Control;
import com.rentenex.maxcompiler.v2.kernelcompiler.stdlib.core.Debug;
import com.rentenex.maxcompiler.v2.kernelcompiler.stdlib.core.IO;
import com.rentenex.maxcompiler.v2.kernelcompiler.stdlib.core.Mem;
import com.rentenex.maxcompiler.v2.kernelcompiler.stdlib.core.Optimization;
import com.rentenex.maxcompiler.v2.kernelcompiler.stdlib.core.Stream;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFEFix;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFEFloat;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFERawBits;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFETypeFactory;
import com.rentenex.maxcompiler.v2.managers.DFEManager;
import com.rentenex.maxcompiler.v2.managers.engine_interfaces.EngineInterface;
import com.rentenex.maxcompiler.v2.statemachine.kernel.KernelStateMachine;

public class KernelLib {
	private final Kernel kernel;
	public final IO io;
	public final Constant constant;
	public final Control control;
	public final Optimization optimization;
	public final Stream stream;
	public final Mem mem;
	public final Debug debug;

	public KernelLib(KernelLib owner) {
		this.kernel = owner.getKernel();
		this.io = owner.io;
		this.constant = owner.constant;
		this.control = owner.control;
		this.optimization = owner.optimization;
		this.stream = owner.stream;
		this.mem = owner.mem;
		this.debug = owner.debug;
	}

	/** For a kernel, which is its own kernel. */
	protected KernelLib() {
		this.kernel = null;
		this.io = new IO(this);
		this.constant = new Constant(this);
		this.control = new Control(this);
		this.optimization = new Optimization(this);
		this.stream = new Stream(this);
		this.mem = new Mem(this);
		this.debug = new Debug(this);
	}

	public Kernel getKernel() {
		return kernel;
	}

	public DFEManager getManager() {
		return getKernel().getManager();
	}

	/** The configuration of the kernels of this kernel's manager. */
	public KernelConfiguration getKernelConfig() {
		return getManager().getCurrentKernelConfig();
	}

	public SMIO addStateMachine(String name, KernelStateMachine stateMachine) {
		return new SMIO(getKernel(), name, stateMachine);
	}

	public void logMsg(String format, Object... args) {
		System.out.println(String.format(format, args));
	}

	/** Sets the library up for an engine interface (a mode of the design); a library may override it. */
	public void setupForMode(EngineInterface ei) {
	}

	public static DFEFix dfeBool() {
		return DFETypeFactory.dfeBool();
	}

	public static DFEFix dfeUInt(int bits) {
		return DFETypeFactory.dfeUInt(bits);
	}

	public static DFEFix dfeInt(int bits) {
		return DFETypeFactory.dfeInt(bits);
	}

	public static DFEFix dfeFix(int integerBits, int fractionBits, DFEFix.SignMode signMode) {
		return DFETypeFactory.dfeFix(integerBits, fractionBits, signMode);
	}

	public static DFEFix dfeFixOffset(int totalBits, int offset, DFEFix.SignMode signMode) {
		return DFETypeFactory.dfeFixOffset(totalBits, offset, signMode);
	}

	/** The fixed-point type of {@code totalBits} with the finest resolution whose range reaches {@code maxValue}. */
	public static DFEFix dfeFixOffset(int totalBits, double maxValue, DFEFix.SignMode signMode) {
		if (!(maxValue > 0) || Double.isInfinite(maxValue))
			throw new MaxCompilerAPIError("No fixed-point type reaches %s", maxValue);
		double steps = Math.pow(2, signMode == DFEFix.SignMode.UNSIGNED ? totalBits : totalBits - 1) - 1;
		int offset = Math.getExponent(maxValue / steps) - 1;
		while (Math.scalb(steps, offset) < maxValue)
			offset++;
		return DFETypeFactory.dfeFixOffset(totalBits, offset, signMode);
	}

	public static DFEFloat dfeFloat(int exponentBits, int mantissaBits) {
		return DFETypeFactory.dfeFloat(exponentBits, mantissaBits);
	}

	public static DFERawBits dfeRawBits(int bits) {
		return DFETypeFactory.dfeRawBits(bits);
	}
}
