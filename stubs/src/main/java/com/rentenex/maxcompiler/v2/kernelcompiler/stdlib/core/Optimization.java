// Stand-in for MaxCompiler's optimization library: settings stacks and pipelining registers.
package com.rentenex.maxcompiler.v2.kernelcompiler.stdlib.core;

import java.util.ArrayDeque;
import java.util.Deque;

import com.rentenex.maxcompiler.v2.errors.MaxCompilerAPIError;
import com.rentenex.maxcompiler.v2.kernelcompiler.KernelLib;
import com.rentenex.maxcompiler.v2.kernelcompiler.RoundingMode;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.KernelObject;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.base._KernelBaseTypes;

public class Optimization {
	private final KernelLib owner;
	private final Deque<RoundingMode> roundingModes = new ArrayDeque<RoundingMode>();
	private final Deque<Double> pipeliningFactors = new ArrayDeque<Double>();
	private final Deque<Boolean> bitGrowth = new ArrayDeque<Boolean>();

	public Optimization(KernelLib owner) {
		this.owner = owner;
	}

	private static <T> T pop(Deque<T> stack, String what) {
		if (stack.isEmpty())
			throw new MaxCompilerAPIError("pop" + what + " without a matching push");
		return stack.pop();
	}

	public void pushRoundingMode(RoundingMode mode) {
		roundingModes.push(mode);
	}

	public void popRoundingMode() {
		pop(roundingModes, "RoundingMode");
	}

	public RoundingMode getRoundingMode() {
		return roundingModes.isEmpty() ? RoundingMode.TONEAREVEN : roundingModes.peek();
	}

	public void pushPipeliningFactor(double factor) {
		pipeliningFactors.push(factor);
	}

	public void popPipeliningFactor() {
		pop(pipeliningFactors, "PipeliningFactor");
	}

	public double getPipeliningFactor() {
		return pipeliningFactors.isEmpty() ? 1.0 : pipeliningFactors.peek();
	}

	public void pushEnableBitGrowth(boolean enable) {
		bitGrowth.push(enable);
	}

	public void popEnableBitGrowth() {
		pop(bitGrowth, "EnableBitGrowth");
	}

	/** Whether bit growth is on (off unless pushed). */
	public boolean isBitGrowthEnabled() {
		return !bitGrowth.isEmpty() && bitGrowth.peek();
	}

	/** Area constraints place the current group on the device; the stand-in has no device and only checks the box. */
	public void setGroupSliceAreaConstraint(int x0, int y0, int x1, int y1) {
		checkArea(x0, y0, x1, y1);
	}

	public void setGroupDSPAreaConstraint(int x0, int y0, int x1, int y1) {
		checkArea(x0, y0, x1, y1);
	}

	public void setGroupRAMB18AreaConstraint(int x0, int y0, int x1, int y1) {
		checkArea(x0, y0, x1, y1);
	}

	public void setGroupRAMB36AreaConstraint(int x0, int y0, int x1, int y1) {
		checkArea(x0, y0, x1, y1);
	}

	private static void checkArea(int x0, int y0, int x1, int y1) {
		if (x0 < 0 || y0 < 0 || x1 < x0 || y1 < y0)
			throw new MaxCompilerAPIError("Bad area (%d, %d) - (%d, %d)", x0, y0, x1, y1);
	}

	/** A register stage: the same value, one cycle later. */
	public <T extends KernelObject<T>> T pipeline(T value) {
		return value.getType().unpack(_KernelBaseTypes.node(owner, "pipeline", value.pack().getType(), value.pack()));
	}
}
