// Stand-in for MaxCompiler's vector of kernel objects; arithmetic on a vector of variables acts element by element.
package com.rentenex.maxcompiler.v2.kernelcompiler.types.composite;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Function;

import com.rentenex.maxcompiler.v2.errors.MaxCompilerAPIError;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.KernelObjectVectorizable;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.KernelType;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFEType;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFEVar;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.base._KernelBaseTypes;

public class DFEVector<T extends KernelObjectVectorizable<T, ?>> extends DFEVectorBase<T> {
	DFEVector(DFEVectorType<T> type, List<T> elements) {
		super(type, elements);
	}

	private DFEVar var(int i) {
		if (!(elements.get(i) instanceof DFEVar))
			throw new MaxCompilerAPIError("Arithmetic needs a vector of variables, not " + type);
		return (DFEVar) elements.get(i);
	}

	private DFEVector<DFEVar> map(Function<DFEVar, DFEVar> f) {
		List<DFEVar> result = new ArrayList<DFEVar>(getSize());
		for (int i = 0; i < getSize(); i++)
			result.add(f.apply(var(i)));
		return DFEVectorType.newInstance(result);
	}

	private DFEVector<DFEVar> zip(DFEVector<?> b, BiFunction<DFEVar, DFEVar, DFEVar> f) {
		if (b.getSize() != getSize())
			throw new MaxCompilerAPIError("Vectors of %d and %d elements", getSize(), b.getSize());
		List<DFEVar> result = new ArrayList<DFEVar>(getSize());
		for (int i = 0; i < getSize(); i++)
			result.add(f.apply(var(i), b.var(i)));
		return DFEVectorType.newInstance(result);
	}

	public DFEVector<DFEVar> add(DFEVector<DFEVar> b) { return zip(b, DFEVar::add); }
	public DFEVector<DFEVar> mul(DFEVector<DFEVar> b) { return zip(b, DFEVar::mul); }
	public DFEVector<DFEVar> mul(double b) { return map(x -> x.mul(b)); }
	public DFEVector<DFEVar> addAsRHS(double a) { return map(x -> x.addAsRHS(a)); }
	public DFEVector<DFEVar> subAsRHS(double a) { return map(x -> x.subAsRHS(a)); }
	public DFEVector<DFEVar> mulAsRHS(double a) { return map(x -> x.mulAsRHS(a)); }
	public DFEVector<DFEVar> eq(long b) { return map(x -> x.eq(b)); }
	public DFEVector<DFEVar> neq(long b) { return map(x -> x.neq(b)); }
	public DFEVector<DFEVar> complement() { return map(DFEVar::complement); }
	public DFEVector<DFEVar> neg() { return map(DFEVar::neg); }
	public DFEVector<DFEVar> add(long b) { return map(x -> x.add(b)); }
	public DFEVector<DFEVar> sub(long b) { return map(x -> x.sub(b)); }
	public DFEVector<DFEVar> gt(DFEVar b) { return map(x -> x.gt(b)); }
	public DFEVector<DFEVar> and(DFEVector<DFEVar> b) { return zip(b, DFEVar::and); }
	public DFEVector<DFEVar> or(DFEVector<DFEVar> b) { return zip(b, DFEVar::or); }
	public DFEVector<DFEVar> cat(DFEVector<DFEVar> low) { return zip(low, DFEVar::cat); }
	public DFEVector<DFEVar> cat(DFEVar low) { return map(x -> x.cat(low)); }
	public DFEVector<DFEVar> catAsRHS(DFEVar high) { return map(x -> high.cat(x)); }

	/** Each bool element selects the element of {@code a} when true, of {@code b} when false. */
	public DFEVector<DFEVar> ternaryIf(DFEVector<DFEVar> a, DFEVector<DFEVar> b) {
		if (a.getSize() != getSize() || b.getSize() != getSize())
			throw new MaxCompilerAPIError("Vectors of %d, %d and %d elements", getSize(), a.getSize(), b.getSize());
		List<DFEVar> result = new ArrayList<DFEVar>(getSize());
		for (int i = 0; i < getSize(); i++)
			result.add(var(i).ternaryIf(a.get(i), b.get(i)));
		return DFEVectorType.newInstance(result);
	}
	public DFEVector<DFEVar> slice(int base, int width) { return map(x -> x.slice(base, width)); }

	/** Each element cast to the contained type of {@code newType}. */
	@SuppressWarnings("unchecked")
	public <U extends KernelObjectVectorizable<U, ?>> DFEVector<U> cast(DFEVectorType<U> newType) {
		if (newType.getSize() != getSize())
			throw new MaxCompilerAPIError("Cannot cast a vector of %d to %s", getSize(), newType);
		KernelType<U> contained = newType.getContainedType();
		if (!(contained instanceof DFEType))
			throw new MaxCompilerAPIError("Cannot cast " + type + " to " + newType);
		return (DFEVector<U>) (DFEVector<?>) map(x -> x.cast((DFEType) contained));
	}

	/** The elements rotated by a run-time amount: right moves element i to i - amount. */
	public DFEVector<T> rotateElementsRight(DFEVar amount) {
		return type.unpack(_KernelBaseTypes.node(getKernel(), "rotateElementsRight", pack().getType(), pack(), amount));
	}

	public DFEVector<T> rotateElementsLeft(DFEVar amount) {
		return type.unpack(_KernelBaseTypes.node(getKernel(), "rotateElementsLeft", pack().getType(), pack(), amount));
	}
}
