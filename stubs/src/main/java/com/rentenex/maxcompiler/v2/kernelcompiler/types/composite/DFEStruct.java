// Stand-in for MaxCompiler's struct: kernel objects by field name.
package com.rentenex.maxcompiler.v2.kernelcompiler.types.composite;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import com.rentenex.maxcompiler.v2.errors.MaxCompilerAPIError;
import com.rentenex.maxcompiler.v2.kernelcompiler.Kernel;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.KernelObject;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.KernelObjectVectorizable;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFEVar;

public class DFEStruct extends KernelObjectVectorizable<DFEStruct, DFEStruct> {
	private final DFEStructType type;
	private final LinkedHashMap<String, KernelObject<?>> fields;

	DFEStruct(DFEStructType type, LinkedHashMap<String, KernelObject<?>> fields) {
		this.type = type;
		this.fields = fields;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public <T extends KernelObject> T get(String name) {
		KernelObject<?> f = fields.get(name);
		if (f == null)
			throw new MaxCompilerAPIError("Struct has no field named '" + name + "'");
		return (T) f;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public <T extends KernelObject<?>> T set(String name, T value) {
		((KernelObject) get(name)).connect(value);
		return value;
	}

	/** Connects a field to {@code value}. */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void put(String name, KernelObject<?> value) {
		((KernelObject) get(name)).connect(value);
	}

	@Override
	public DFEStructType getType() {
		return type;
	}

	@Override
	public Kernel getKernel() {
		return fields.values().iterator().next().getKernel();
	}

	@Override
	public DFEVar pack() {
		DFEVar packed = null;
		for (KernelObject<?> f : fields.values())
			packed = packed == null ? f.pack() : f.pack().cat(packed);
		return packed;
	}

	@Override
	public List<DFEVar> packToList() {
		List<DFEVar> l = new ArrayList<DFEVar>();
		for (KernelObject<?> f : fields.values())
			l.addAll(f.packToList());
		return l;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public DFEStruct connect(DFEStruct src) {
		if (!src.type.equals(type))
			throw new MaxCompilerAPIError("Cannot connect " + src.type + " to " + type);
		for (String name : fields.keySet())
			((KernelObject) fields.get(name)).connect(src.fields.get(name));
		return this;
	}

}
