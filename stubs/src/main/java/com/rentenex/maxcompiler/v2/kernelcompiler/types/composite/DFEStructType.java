// Stand-in for MaxCompiler's struct type: named fields, the first field in the lowest bits.
package com.rentenex.maxcompiler.v2.kernelcompiler.types.composite;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import com.rentenex.maxcompiler.v2.errors.MaxCompilerAPIError;
import com.rentenex.maxcompiler.v2.errors.MaxConstantEncodingException;
import com.rentenex.maxcompiler.v2.kernelcompiler.KernelLib;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.KernelObject;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.KernelType;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFEVar;
import com.rentenex.maxcompiler.v2.utils.Bits;

public class DFEStructType implements KernelType<DFEStruct> {
	public static class StructFieldType {
		private final String name;
		private final KernelType<?> type;

		public StructFieldType(String name, KernelType<?> type) {
			this.name = name;
			this.type = type;
		}
	}

	private final LinkedHashMap<String, KernelType<?>> fields = new LinkedHashMap<String, KernelType<?>>();

	public DFEStructType(StructFieldType... fieldTypes) {
		for (StructFieldType f : fieldTypes)
			if (fields.put(f.name, f.type) != null)
				throw new MaxCompilerAPIError("Struct field '" + f.name + "' declared twice");
	}

	public static StructFieldType sft(String name, KernelType<?> type) {
		if (name == null || type == null)
			throw new MaxCompilerAPIError("Struct field needs a name and a type");
		return new StructFieldType(name, type);
	}

	public Set<String> getFieldNames() {
		return Collections.unmodifiableSet(fields.keySet());
	}

	public int getNumberOfFields() {
		return fields.size();
	}

	@SuppressWarnings("unchecked")
	public <T extends KernelType<?>> T getTypeForField(String name) {
		KernelType<?> t = fields.get(name);
		if (t == null)
			throw new MaxCompilerAPIError("Struct type has no field named '" + name + "'");
		return (T) t;
	}

	/** The lowest bit of a field in the packed struct. */
	public int getPositionForField(String name) {
		int offset = 0;
		for (Map.Entry<String, KernelType<?>> f : fields.entrySet()) {
			if (f.getKey().equals(name))
				return offset;
			offset += f.getValue().getTotalBits();
		}
		throw new MaxCompilerAPIError("Struct type has no field named '" + name + "'");
	}

	@Override
	public int getTotalBits() {
		int bits = 0;
		for (KernelType<?> t : fields.values())
			bits += t.getTotalBits();
		return bits;
	}

	@Override
	public boolean isConcreteType() {
		return true;
	}

	@Override
	public DFEStruct newInstance(KernelLib owner) {
		LinkedHashMap<String, KernelObject<?>> values = new LinkedHashMap<String, KernelObject<?>>();
		for (Map.Entry<String, KernelType<?>> f : fields.entrySet())
			values.put(f.getKey(), (KernelObject<?>) f.getValue().newInstance(owner));
		return new DFEStruct(this, values);
	}

	@Override
	public DFEStruct unpack(DFEVar src) {
		if (src.getType().getTotalBits() != getTotalBits())
			throw new MaxCompilerAPIError("Cannot unpack %d bits into %s", src.getType().getTotalBits(), this);
		LinkedHashMap<String, KernelObject<?>> values = new LinkedHashMap<String, KernelObject<?>>();
		int offset = 0;
		for (Map.Entry<String, KernelType<?>> f : fields.entrySet()) {
			int w = f.getValue().getTotalBits();
			values.put(f.getKey(), (KernelObject<?>) f.getValue().unpack(src.slice(offset, w)));
			offset += w;
		}
		return new DFEStruct(this, values);
	}

	/** Encodes a map from field name to field value. */
	@Override
	public Bits encodeConstant(Object value) {
		if (!(value instanceof Map))
			throw new MaxConstantEncodingException("A struct constant is a map of field values, not " + value);
		Map<?, ?> m = (Map<?, ?>) value;
		Bits b = new Bits(getTotalBits());
		int offset = 0;
		for (Map.Entry<String, KernelType<?>> f : fields.entrySet()) {
			if (!m.containsKey(f.getKey()))
				throw new MaxConstantEncodingException("No value for struct field '" + f.getKey() + "'");
			b.setBits(offset, f.getValue().encodeConstant(m.get(f.getKey())));
			offset += f.getValue().getTotalBits();
		}
		return b;
	}

	@SuppressWarnings("unchecked")
	@Override
	public <C> C decodeConstant(Bits raw) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		int offset = 0;
		for (Map.Entry<String, KernelType<?>> f : fields.entrySet()) {
			int w = f.getValue().getTotalBits();
			m.put(f.getKey(), f.getValue().decodeConstant(raw.getBitsRaw(offset, w)));
			offset += w;
		}
		return (C) m;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof DFEStructType && ((DFEStructType) o).fields.equals(fields);
	}

	@Override
	public int hashCode() {
		return fields.hashCode();
	}

	@Override
	public String toString() {
		return "DFEStructType" + fields;
	}
}
