// Stand-in for MaxCompiler's engine parameters: the named parameters of a build.
// Each is declared with a type and an optional default, and set from `key=value` command-line arguments.
package com.rentenex.maxcompiler.v2.build;

import java.util.LinkedHashMap;
import java.util.Map;

import com.rentenex.maxcompiler.v2.errors.MaxCompilerAPIError;
import com.rentenex.maxcompiler.v2.managers.DFEModel;
import com.rentenex.maxcompiler.v2.managers.MAXBoardModel;

public class EngineParameters {
	/** Where a design goes: a simulated DFE, an HDL simulation or a real DFE. */
	public enum Target { DFE_SIM, HDL_SIM, DFE }

	/** The value types of parameters. */
	public enum DataType { STRING, INT, BOOL, DOUBLE, DFEMODEL }

	private static final String MAX_FILE_NAME = "maxFileName";
	private static final String TARGET = "target";
	private static final String DFE_MODEL = "DFEModel";

	/** A declared parameter: how to read its value, and its value (null while unset). */
	private static final class Param {
		final DataType dataType;
		final Class<? extends Enum<?>> enumType;
		Object value;

		Param(DataType dataType, Class<? extends Enum<?>> enumType) {
			this.dataType = dataType;
			this.enumType = enumType;
		}
	}

	private final Map<String, Param> params = new LinkedHashMap<String, Param>();

	/** Reads the parameters from `key=value` arguments. */
	public EngineParameters(String[] args) {
		declareStandard();
		declarations();
		for (String arg : args) {
			int eq = arg.indexOf('=');
			if (eq <= 0)
				throw new MaxCompilerAPIError("Engine parameter '%s' is not of the form key=value", arg);
			String key = arg.substring(0, eq);
			set(key, parse(key, arg.substring(eq + 1)));
		}
		finish();
	}

	public EngineParameters(String maxFileName, MAXBoardModel model, Target target) {
		declareStandard();
		declarations();
		set(MAX_FILE_NAME, maxFileName);
		set(DFE_MODEL, model);
		set(TARGET, target);
		finish();
	}

	private void declareStandard() {
		declareParam(MAX_FILE_NAME, DataType.STRING);
		declareParam(TARGET, Target.class);
		declareParam(DFE_MODEL, DataType.DFEMODEL);
		declareParam("MPPRStartCT", DataType.INT, 1);
		declareParam("MPPREndCT", DataType.INT, 1);
		declareParam("MPPRThreads", DataType.INT, 1);
		declareParam("MPPRRetryThreshold", DataType.INT, 0);
	}

	private void finish() {
		for (Map.Entry<String, Param> p : params.entrySet())
			if (p.getValue().value == null)
				throw new MaxCompilerAPIError("Engine parameter '%s' has no default and is not given (give %s=...)", p.getKey(), p.getKey());
		deriveParameters();
		validate();
	}

	/** Declares the parameters of a subclass; a declaration replaces an earlier one of the same name. */
	protected void declarations() {
	}

	protected void deriveParameters() {
	}

	protected void validate() {
	}

	protected final void declareParam(String name, DataType type) {
		params.put(name, new Param(type, null));
	}

	protected final void declareParam(String name, DataType type, Object defaultValue) {
		declareParam(name, type);
		set(name, defaultValue);
	}

	protected final <E extends Enum<E>> void declareParam(String name, Class<E> type) {
		params.put(name, new Param(null, type));
	}

	protected final <E extends Enum<E>> void declareParam(String name, Class<E> type, E defaultValue) {
		declareParam(name, type);
		set(name, defaultValue);
	}

	private Param param(String name) {
		Param p = params.get(name);
		if (p == null)
			throw new MaxCompilerAPIError("No engine parameter '%s' is declared (declared: %s)", name, params.keySet());
		return p;
	}

	/** Sets a value, which must be of the parameter's type. */
	private void set(String name, Object value) {
		Param p = param(name);
		boolean ok;
		if (p.enumType != null)
			ok = p.enumType.isInstance(value);
		else {
			switch (p.dataType) {
			case STRING: ok = value instanceof String; break;
			case INT: ok = value instanceof Integer; break;
			case BOOL: ok = value instanceof Boolean; break;
			case DOUBLE:
				ok = value instanceof Number;
				if (ok)
					value = ((Number) value).doubleValue();
				break;
			default: ok = value instanceof MAXBoardModel; break;
			}
		}
		if (!ok)
			throw new MaxCompilerAPIError("Engine parameter '%s' needs a value of type %s, not %s", name, typeName(p), value);
		p.value = value;
	}

	private static String typeName(Param p) {
		return p.enumType != null ? p.enumType.getSimpleName() : p.dataType.toString();
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private Object parse(String name, String text) {
		Param p = param(name);
		try {
			if (p.enumType != null)
				return Enum.valueOf((Class) p.enumType, text);
			switch (p.dataType) {
			case STRING: return text;
			case INT: return Integer.valueOf(text);
			case DOUBLE: return Double.valueOf(text);
			case BOOL:
				if (text.equals("true") || text.equals("false"))
					return Boolean.valueOf(text);
				break;
			default: return DFEModel.valueOf(text);
			}
		} catch (IllegalArgumentException e) {
			// reported below
		}
		throw new MaxCompilerAPIError("Engine parameter '%s' needs a value of type %s, not '%s'", name, typeName(p), text);
	}

	public Object getParam(String name) {
		return param(name).value;
	}

	public String getMaxFileName() {
		return (String) getParam(MAX_FILE_NAME);
	}

	public Target getTarget() {
		return (Target) getParam(TARGET);
	}

	public MAXBoardModel getDFEModel() {
		return (MAXBoardModel) getParam(DFE_MODEL);
	}

	public int getMPPRStartCT() {
		return (Integer) getParam("MPPRStartCT");
	}

	public int getMPPREndCT() {
		return (Integer) getParam("MPPREndCT");
	}

	public int getMPPRThreads() {
		return (Integer) getParam("MPPRThreads");
	}

	public int getMPPRRetryThreshold() {
		return (Integer) getParam("MPPRRetryThreshold");
	}

	/** The name of the build: the max file name, the model and the target. */
	public String getBuildName() {
		return getMaxFileName() + "_" + getDFEModel() + "_" + getTarget();
	}
}
