// Stand-in for MaxCompiler's vector type: a fixed number of elements of one type, element 0 in the lowest bits.
package com.rentenex.maxcompiler.v2.kernelcompiler.types.composite;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.rentenex.maxcompiler.v2.errors.MaxCompilerAPIError;
import com.rentenex.maxcompiler.v2.errors.MaxConstantEncodingException;
import com.rentenex.maxcompiler.v2.kernelcompiler.KernelLib;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.KernelObjectVectorizable;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.KernelType;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFEVar;
import com.rentenex.maxcompiler.v2.utils.Bits;

public class DFEVectorType<T extends KernelObjectVectorizable<T, ?>> implements KernelType<DFEVector<T>> {
	private final KernelType<T> containedType;
	private final int size;

	public DFEVectorType(KernelType<T> containedType, int size) {
		if (size < 1)
			throw new MaxCompilerAPIError("A vector needs at least one element, not " + size);
		this.containedType = containedType;
		this.size = size;
	}

	@SuppressWarnings("unchecked")
	public <K extends KernelType<T>> K getContainedType() {
		return (K) containedType;
	}

	public int getSize() {
		return size;
	}

	@Override
	public int getTotalBits() {
		return size * containedType.getTotalBits();
	}

	@Override
	public boolean isConcreteType() {
		return containedType.isConcreteType();
	}

	@Override
	public DFEVector<T> newInstance(KernelLib owner) {
		List<T> elements = new ArrayList<T>(size);
		for (int i = 0; i < size; i++)
			elements.add(containedType.newInstance(owner));
		return new DFEVector<T>(this, elements);
	}

	/** A vector of the given elements. */
	public static <T extends KernelObjectVectorizable<T, ?>> DFEVector<T> newInstance(List<T> elements) {
		if (elements.isEmpty())
			throw new MaxCompilerAPIError("A vector needs at least one element");
		return new DFEVector<T>(new DFEVectorType<T>(elements.get(0).getType(), elements.size()), elements);
	}

	/** A vector of {@code size} copies of {@code element}. */
	public static <T extends KernelObjectVectorizable<T, ?>> DFEVector<T> newInstance(int size, T element) {
		List<T> elements = new ArrayList<T>(size);
		for (int i = 0; i < size; i++)
			elements.add(element);
		return newInstance(elements);
	}

	/** A vector of this type made of the given elements. */
	@SafeVarargs
	public final DFEVector<T> newInstance(KernelLib owner, T... elements) {
		if (elements.length != size)
			throw new MaxCompilerAPIError("%d elements for %s", elements.length, this);
		return new DFEVector<T>(this, Arrays.asList(elements));
	}

	@Override
	public DFEVector<T> unpack(DFEVar src) {
		if (src.getType().getTotalBits() != getTotalBits())
			throw new MaxCompilerAPIError("Cannot unpack %d bits into %s", src.getType().getTotalBits(), this);
		int w = containedType.getTotalBits();
		List<T> elements = new ArrayList<T>(size);
		for (int i = 0; i < size; i++)
			elements.add(containedType.unpack(src.slice(i * w, w)));
		return new DFEVector<T>(this, elements);
	}

	/** Encodes a list or an array of element values. */
	@Override
	public Bits encodeConstant(Object value) {
		List<?> values;
		if (value instanceof List)
			values = (List<?>) value;
		else if (value != null && value.getClass().isArray()) {
			List<Object> l = new ArrayList<Object>();
			for (int i = 0; i < Array.getLength(value); i++)
				l.add(Array.get(value, i));
			values = l;
		} else
			throw new MaxConstantEncodingException("A vector constant is a list or an array, not " + value);
		if (values.size() != size)
			throw new MaxConstantEncodingException(values.size() + " values for a vector of " + size);
		int w = containedType.getTotalBits();
		Bits b = new Bits(getTotalBits());
		for (int i = 0; i < size; i++)
			b.setBits(i * w, containedType.encodeConstant(values.get(i)));
		return b;
	}

	@SuppressWarnings("unchecked")
	@Override
	public <C> C decodeConstant(Bits raw) {
		int w = containedType.getTotalBits();
		List<Object> values = new ArrayList<Object>(size);
		for (int i = 0; i < size; i++)
			values.add(containedType.decodeConstant(raw.getBitsRaw(i * w, w)));
		return (C) values;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof DFEVectorType && ((DFEVectorType<?>) o).size == size
			&& ((DFEVectorType<?>) o).containedType.equals(containedType);
	}

	@Override
	public int hashCode() {
		return containedType.hashCode() * 31 + size;
	}

	@Override
	public String toString() {
		return "DFEVectorType(" + containedType + ", " + size + ")";
	}
}
