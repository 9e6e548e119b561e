// Stand-in for MaxCompiler's base of vectors: a list of elements of one type.
package com.rentenex.maxcompiler.v2.kernelcompiler.types.composite;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.rentenex.maxcompiler.v2.errors.MaxCompilerAPIError;
import com.rentenex.maxcompiler.v2.kernelcompiler.Kernel;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.KernelObject;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.KernelObjectVectorizable;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFEVar;

public abstract class DFEVectorBase<T extends KernelObjectVectorizable<T, ?>>
	extends KernelObjectVectorizable<DFEVector<T>, DFEVector<T>> {
	protected final DFEVectorType<T> type;
	protected final List<T> elements;

	DFEVectorBase(DFEVectorType<T> type, List<T> elements) {
		this.type = type;
		this.elements = new ArrayList<T>(elements);
	}

	public T get(int index) {
		if (index < 0 || index >= elements.size())
			throw new MaxCompilerAPIError("Index %d out of a vector of %d", index, elements.size());
		return elements.get(index);
	}

	public int getSize() {
		return elements.size();
	}

	public List<T> getElementsAsList() {
		return Collections.unmodifiableList(elements);
	}

	@Override
	public DFEVectorType<T> getType() {
		return type;
	}

	@Override
	public Kernel getKernel() {
		return elements.get(0).getKernel();
	}

	@Override
	public DFEVar pack() {
		DFEVar packed = null;
		for (T e : elements)
			packed = packed == null ? e.pack() : e.pack().cat(packed);
		return packed;
	}

	@Override
	public List<DFEVar> packToList() {
		List<DFEVar> l = new ArrayList<DFEVar>();
		for (T e : elements)
			l.addAll(e.packToList());
		return l;
	}

	/** Connects element {@code index} to {@code src}. */
	@SuppressWarnings("unchecked")
	public DFEVector<T> connect(int index, T src) {
		get(index).connect(src);
		return (DFEVector<T>) this;
	}

	@SuppressWarnings("unchecked")
	@Override
	public DFEVector<T> connect(DFEVector<T> src) {
		if (src.getSize() != getSize())
			throw new MaxCompilerAPIError("Cannot connect a vector of %d to a vector of %d", src.getSize(), getSize());
		for (int i = 0; i < elements.size(); i++)
			elements.get(i).connect(src.get(i));
		return (DFEVector<T>) this;
	}

}
