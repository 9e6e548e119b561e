// Stand-in for the networking library's frame format: the named fields of a frame, in order, each with its type.
package com.rentenex.networking.v1.framed_kernels;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.rentenex.maxcompiler.v2.errors.MaxCompilerAPIError;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFEType;

public abstract class FrameFormat {
	/** A field of a frame; T is the Java type of its value. */
	public static class FieldInfo<T> {
		private final DFEType type;

		public FieldInfo(DFEType type) {
			this.type = type;
		}

		public DFEType getType() {
			return type;
		}
	}

	private final Map<String, FieldInfo<?>> fields = new LinkedHashMap<String, FieldInfo<?>>();

	/** Adds a field after the ones added before. */
	protected final void addField(String name, DFEType type) {
		if (name == null || type == null)
			throw MaxCompilerAPIError.nullParam(name == null ? "name" : "type");
		if (fields.containsKey(name))
			throw new MaxCompilerAPIError("Frame format %s already has a field '%s'", getClass().getSimpleName(), name);
		fields.put(name, new FieldInfo<Object>(type));
	}

	public List<String> getFieldNames() {
		return new ArrayList<String>(fields.keySet());
	}

	public Map<String, FieldInfo<?>> getFieldInfo() {
		return Collections.unmodifiableMap(fields);
	}
}
