// Stand-in for MaxCompiler's kernel variable: a node of the kernel graph with a base type.
// Operations make new nodes of their result type; no value is computed for a stream.
package com.rentenex.maxcompiler.v2.kernelcompiler.types.base;

import java.util.Collections;
import java.util.List;

import com.rentenex.maxcompiler.v2.errors.MaxCompilerAPIError;
import com.rentenex.maxcompiler.v2.errors._AlreadyConnectedException;
import com.rentenex.maxcompiler.v2.kernelcompiler.Kernel;
import com.rentenex.maxcompiler.v2.kernelcompiler._Kernel;
import com.rentenex.maxcompiler.v2.kernelcompiler.stdlib.core.IO;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.KernelObject;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.KernelObjectVectorizable;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.KernelType;
import com.rentenex.photon.core.Node;
import com.rentenex.photon.core.PhotonDesignData;
import com.rentenex.photon.core.VarTyped;

public class DFEVar extends KernelObjectVectorizable<DFEVar, DFEVar> {
	private final Kernel kernel;
	private final VarTyped imp;

	DFEVar(Kernel kernel, VarTyped imp) {
		this.kernel = kernel;
		this.imp = imp;
	}

	VarTyped getImp() {
		return imp;
	}

	static DFEVar sourceless(Kernel kernel, DFEType type) {
		return new DFEVar(kernel, new VarTyped(_Kernel.getPhotonDesignData(kernel), type, null));
	}

	static DFEVar constant(Kernel kernel, DFEType type, Object value) {
		type.encodeConstant(value);
		PhotonDesignData design = _Kernel.getPhotonDesignData(kernel);
		return new DFEVar(kernel, new VarTyped(design, type, new Node(design, "constant"), value));
	}

	static DFEVar node(Kernel kernel, String operation, DFEType type, DFEVar... operands) {
		PhotonDesignData design = _Kernel.getPhotonDesignData(kernel);
		Node node = new Node(design, operation);
		for (DFEVar operand : operands)
			node.addOperand(operand.imp);
		return new DFEVar(kernel, new VarTyped(design, type, node));
	}

	private DFEVar op(String operation, DFEType type, DFEVar... operands) {
		DFEVar[] all = new DFEVar[operands.length + 1];
		all[0] = this;
		System.arraycopy(operands, 0, all, 1, operands.length);
		return node(kernel, operation, type, all);
	}

	/** A constant of this variable's type; with bit growth on, a fixed-point variable takes the smallest exact type. */
	private DFEVar c(double value) {
		if (getType() instanceof DFEFix && Double.isFinite(value) && kernel.optimization.isBitGrowthEnabled())
			return constant(kernel, exactFix(value), value);
		return constant(kernel, getType(), value);
	}

	/** The smallest fixed-point type that holds {@code value} exactly. */
	private static DFEFix exactFix(double value) {
		int fractionBits = 0;
		double scaled = Math.abs(value);
		while (scaled != Math.rint(scaled)) {
			scaled *= 2;
			fractionBits++;
		}
		int bits = Math.max(1, new java.math.BigDecimal(scaled).toBigInteger().bitLength()) + (value < 0 ? 1 : 0);
		return DFETypeFactory.dfeFixOffset(bits, -fractionBits, value < 0 ? DFEFix.SignMode.TWOSCOMPLEMENT : DFEFix.SignMode.UNSIGNED);
	}

	private DFEVar c(long value) {
		return constant(kernel, getType(), value);
	}

	DFEVar reinterpret(DFEType type) {
		return op("reinterpret", type);
	}

	@Override
	public DFEType getType() {
		return (DFEType) imp.getType();
	}

	@Override
	public Kernel getKernel() {
		return kernel;
	}

	// Arithmetic: the result has this variable's type.
	public DFEVar add(DFEVar b) { return op("add", getType(), b); }
	public DFEVar add(long b) { return add(c(b)); }
	public DFEVar add(double b) { return add(c(b)); }
	public DFEVar sub(DFEVar b) { return op("sub", getType(), b); }
	public DFEVar sub(long b) { return sub(c(b)); }
	public DFEVar sub(double b) { return sub(c(b)); }
	public DFEVar addAsRHS(double a) { return c(a).add(this); }
	public DFEVar subAsRHS(long a) { return c(a).sub(this); }
	public DFEVar subAsRHS(double a) { return c(a).sub(this); }
	public DFEVar mul(DFEVar b) { return op("mul", getType(), b); }
	public DFEVar mul(long b) { return mul(c(b)); }
	public DFEVar mul(double b) { return mul(c(b)); }
	public DFEVar mulAsRHS(long a) { return c(a).mul(this); }
	public DFEVar mulAsRHS(double a) { return c(a).mul(this); }
	public DFEVar div(DFEVar b) { return op("div", getType(), b); }
	public DFEVar div(long b) { return div(c(b)); }
	public DFEVar div(double b) { return div(c(b)); }
	public DFEVar divAsRHS(double a) { return c(a).div(this); }
	public DFEVar neg() { return op("neg", getType()); }

	// Bitwise logic.
	public DFEVar and(DFEVar b) { return op("and", getType(), b); }
	public DFEVar and(long b) { return and(c(b)); }
	public DFEVar and(boolean b) { return and(c(b ? 1 : 0)); }
	public DFEVar or(DFEVar b) { return op("or", getType(), b); }
	public DFEVar or(long b) { return or(c(b)); }
	public DFEVar or(boolean b) { return or(c(b ? 1 : 0)); }
	public DFEVar xor(DFEVar b) { return op("xor", getType(), b); }
	public DFEVar xor(long b) { return xor(c(b)); }
	public DFEVar complement() { return op("complement", getType()); }
	public DFEVar shiftLeft(int bits) { return op("shiftLeft" + bits, getType()); }
	public DFEVar shiftRight(int bits) { return op("shiftRight" + bits, getType()); }
	public DFEVar rotateRight(int bits) { return op("rotateRight" + bits, getType()); }
	public DFEVar shiftLeft(DFEVar bits) { return op("shiftLeft", getType(), bits); }
	public DFEVar shiftRight(DFEVar bits) { return op("shiftRight", getType(), bits); }

	// Comparisons: the result is a bool.
	public DFEVar eq(DFEVar b) { return op("eq", DFETypeFactory.dfeBool(), b); }
	public DFEVar eq(long b) { return eq(c(b)); }
	public DFEVar eq(double b) { return eq(c(b)); }
	public DFEVar eq(boolean b) { return eq(c(b ? 1 : 0)); }
	public DFEVar eqAsRHS(long a) { return c(a).eq(this); }
	public DFEVar neq(DFEVar b) { return op("neq", DFETypeFactory.dfeBool(), b); }
	public DFEVar neq(long b) { return neq(c(b)); }
	public DFEVar neq(double b) { return neq(c(b)); }
	public DFEVar neq(boolean b) { return neq(c(b ? 1 : 0)); }
	public DFEVar lt(DFEVar b) { return op("lt", DFETypeFactory.dfeBool(), b); }
	public DFEVar lt(long b) { return lt(c(b)); }
	public DFEVar lt(double b) { return lt(c(b)); }
	public DFEVar ltAsRHS(long a) { return c(a).lt(this); }
	public DFEVar lte(DFEVar b) { return op("lte", DFETypeFactory.dfeBool(), b); }
	public DFEVar lte(long b) { return lte(c(b)); }
	public DFEVar lte(double b) { return lte(c(b)); }
	public DFEVar gt(DFEVar b) { return op("gt", DFETypeFactory.dfeBool(), b); }
	public DFEVar gt(long b) { return gt(c(b)); }
	public DFEVar gt(double b) { return gt(c(b)); }
	public DFEVar gtAsRHS(long a) { return c(a).gt(this); }
	public DFEVar gte(DFEVar b) { return op("gte", DFETypeFactory.dfeBool(), b); }
	public DFEVar gte(long b) { return gte(c(b)); }
	public DFEVar gte(double b) { return gte(c(b)); }

	/** This bool selects {@code a} when true and {@code b} when false. */
	public <T extends KernelObject<T>> T ternaryIf(T a, T b) {
		if (a instanceof DFEVar) {
			DFEVar va = (DFEVar) a;
			@SuppressWarnings("unchecked")
			T r = (T) node(kernel, "mux", va.getType(), this, (DFEVar) b, va);
			return r;
		}
		DFEVar packed = node(kernel, "mux", a.pack().getType(), this, b.pack(), a.pack());
		return a.getType().unpack(packed);
	}

	public DFEVar ternaryIf(DFEVar a, double b) { return ternaryIf(a, constant(kernel, a.getType(), b)); }
	public DFEVar ternaryIf(double a, DFEVar b) { return ternaryIf(constant(kernel, b.getType(), a), b); }
	public DFEVar ternaryIf(DFEVar a, long b) { return ternaryIf(a, constant(kernel, a.getType(), b)); }
	public DFEVar ternaryIf(long a, DFEVar b) { return ternaryIf(constant(kernel, b.getType(), a), b); }

	// Bit manipulation: the result is raw bits of the width.
	public DFEVar slice(int base, int width) {
		if (base < 0 || width < 1 || base + width > getType().getTotalBits())
			throw new MaxCompilerAPIError("Slice [%d, %d) out of %d bits", base, base + width, getType().getTotalBits());
		return op("slice" + base + "_" + width, DFETypeFactory.dfeRawBits(width));
	}

	public DFEVar slice(int bit) {
		return slice(bit, 1);
	}

	/** Bit {@code bit}, as one raw bit. */
	public DFEVar get(int bit) {
		return slice(bit, 1);
	}

	/** This variable as the high part, {@code low} as the low part. */
	public DFEVar cat(DFEVar low) {
		return op("cat", DFETypeFactory.dfeRawBits(getType().getTotalBits() + low.getType().getTotalBits()), low);
	}

	public DFEVar cast(DFEType type) {
		return op("cast", type);
	}

	@Override
	public KernelObject<?> cast(KernelType<?> type) {
		if (!(type instanceof DFEType))
			throw new MaxCompilerAPIError("Cannot cast " + getType() + " to " + type);
		return cast((DFEType) type);
	}

	@Override
	public DFEVar pack() {
		return getType() instanceof DFERawBits ? this : reinterpret(DFETypeFactory.dfeRawBits(getType().getTotalBits()));
	}

	@Override
	public List<DFEVar> packToList() {
		return Collections.singletonList(pack());
	}

	/** Records the watch in the kernel; the stand-in writes no watch file. */
	@Override
	public DFEVar simWatch(String name) {
		_Kernel.getPhotonDesignData(kernel).getDeclared(IO.WATCH).put(name, getType());
		return this;
	}

	@Override
	public DFEVar connect(DFEVar src) {
		if (!imp.setSource(src.imp))
			throw new _AlreadyConnectedException("Variable of type " + getType() + " already has a source");
		return this;
	}

	@Override
	public String toString() {
		return "DFEVar(" + getType() + (imp.getConstant() != null ? " = " + imp.getConstant() : "") + ")";
	}
}
