// Stand-in for MaxCompiler's older v0 kernel design modifier: v0 operations on a design's variables.
// Each operation makes new nodes in the graph of the v2 kernel the design data wraps, through the
// v2 stand-in (a v0 Var and a v2 DFEVar share one Photon VarTyped). No value is computed for a stream.
package com.rentenex.maxcompiler.v0.kernelcompiler;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BinaryOperator;

import com.rentenex.maxcompiler.v0.errors.MaxCompilerAPIError;
import com.rentenex.maxcompiler.v0.kernelcompiler.core.KernelDesignData;
import com.rentenex.maxcompiler.v0.kernelcompiler.core.RoundingMode;
import com.rentenex.maxcompiler.v0.kernelcompiler.core.Var;
import com.rentenex.maxcompiler.v0.kernelcompiler.core.VarSourceless;
import com.rentenex.maxcompiler.v0.kernelcompiler.core._KernelCore;
import com.rentenex.maxcompiler.v0.kernelcompiler.types.HWFix;
import com.rentenex.maxcompiler.v0.kernelcompiler.types.HWFloat;
import com.rentenex.maxcompiler.v0.kernelcompiler.types.HWInt;
import com.rentenex.maxcompiler.v0.kernelcompiler.types.HWType;
import com.rentenex.maxcompiler.v0.kernelcompiler.types.HWTypeFactory;
import com.rentenex.maxcompiler.v0.kernelcompiler.types.HWUInt;
import com.rentenex.maxcompiler.v2.kernelcompiler.KernelLib;
import com.rentenex.maxcompiler.v2.kernelcompiler.stdlib.Bitops;
import com.rentenex.maxcompiler.v2.kernelcompiler.stdlib.Reductions;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFEFix;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFEType;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFETypeFactory;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFEVar;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.base._KernelBaseTypes;
import com.rentenex.maxcompiler.v2.managers.DFEManager;
import com.rentenex.photon.core.VarTyped;

public class KernelDesignModifier {
	private final KernelDesignData data;
	private final KernelLib lib;
	private final Deque<String> groups = new ArrayDeque<String>();
	private final Deque<Map<String, Var>> namespaces = new ArrayDeque<Map<String, Var>>();
	private final Deque<Double> squashFactors = new ArrayDeque<Double>();
	private final Deque<RoundingMode> roundingModes = new ArrayDeque<RoundingMode>();
	private final Deque<Boolean> bitGrowth = new ArrayDeque<Boolean>();

	public KernelDesignModifier(KernelDesignData data) {
		this.data = data;
		this.lib = data.getKernelLib();
		namespaces.push(new HashMap<String, Var>());
	}

	protected DFEManager getManager() {
		return lib.getManager();
	}

	// Conversions to and from the v2 variables of the same nodes.

	private DFEVar dfe(Var v, DFEType typeIfConstant) {
		return _KernelBaseTypes.fromImp(lib, _KernelCore.toImp(v, typeIfConstant));
	}

	private DFEVar dfe(Var v) {
		return dfe(v, null);
	}

	private Var var(DFEVar v) {
		return _KernelCore.fromImp(data, (VarTyped) _KernelBaseTypes.toImp(v));
	}

	/** The type of the first of {@code vars} that has one: the type constants without one take. */
	private static DFEType typeOf(Var... vars) {
		for (Var v : vars)
			if (v.getType() != null)
				return v.getType().getDFEType();
		throw new MaxCompilerAPIError("None of %d constants has a type", vars.length);
	}

	private Var binary(Var a, Var b, BinaryOperator<DFEVar> op) {
		DFEType type = typeOf(a, b);
		return var(op.apply(dfe(a, type), dfe(b, type)));
	}

	private static <T> T pop(Deque<T> stack, String what) {
		if (stack.isEmpty())
			throw new MaxCompilerAPIError("pop" + what + " without a matching push");
		return stack.pop();
	}

	// Groups, namespaces and settings stacks.

	protected void pushGroup(String name) {
		groups.push(name);
	}

	/** A group whose name the compiler would make unique. */
	protected void pushGroupUnique(String name) {
		groups.push(name);
	}

	protected void popGroup() {
		pop(groups, "Group");
	}

	/** A new scope for named variables (addNamedVar, eval). */
	protected void pushNamespaces() {
		namespaces.push(new HashMap<String, Var>());
	}

	protected void popNamespaces() {
		if (namespaces.size() == 1)
			throw new MaxCompilerAPIError("popNamespaces without a matching push");
		namespaces.pop();
	}

	protected void pushSquashFactor(double factor) {
		squashFactors.push(factor);
	}

	protected void popSquashFactor() {
		pop(squashFactors, "SquashFactor");
	}

	protected void pushRoundingMode(RoundingMode mode) {
		roundingModes.push(mode);
	}

	protected void popRoundingMode() {
		pop(roundingModes, "RoundingMode");
	}

	/** While enabled, a product of fixed-point variables is as wide as both together. */
	protected void pushEnableBitGrowth(boolean enable) {
		bitGrowth.push(enable);
	}

	protected void popEnableBitGrowth() {
		pop(bitGrowth, "EnableBitGrowth");
	}

	// Types.

	protected static HWUInt hwUInt(int bits) {
		return HWTypeFactory.hwUInt(bits);
	}

	protected static HWInt hwInt(int bits) {
		return HWTypeFactory.hwInt(bits);
	}

	protected static HWFix hwFix(int integerBits, int fractionBits, HWFix.SignMode signMode) {
		return HWTypeFactory.hwFix(integerBits, fractionBits, signMode);
	}

	protected static HWFloat hwFloat(int exponentBits, int mantissaBits) {
		return HWTypeFactory.hwFloat(exponentBits, mantissaBits);
	}

	// Variables.

	/** A constant without a type: it takes the type of the typed variable it is used with. */
	protected Var constant(double value) {
		return _KernelCore.constant(data, value);
	}

	protected Var constant(double value, HWType type) {
		return var(_KernelBaseTypes.constant(lib, type.getDFEType(), value));
	}

	/** A named variable of {@code type} whose source is connected later. */
	protected VarSourceless var(HWType type, String name) {
		VarSourceless v = _KernelCore.sourceless(data, type);
		addNamedVar(v, name);
		return v;
	}

	/** Names {@code v} in the current namespace, for eval. */
	protected void addNamedVar(Var v, String name) {
		if (namespaces.peek().containsKey(name))
			throw new MaxCompilerAPIError("'%s' is already named in this namespace", name);
		namespaces.peek().put(name, v);
	}

	private Var named(String name) {
		for (Map<String, Var> names : namespaces)
			if (names.containsKey(name))
				return names.get(name);
		throw new MaxCompilerAPIError("No variable named '%s'", name);
	}

	/**
	 * Evaluates an expression over named variables and constants: names, decimal or 0x numbers (without a
	 * type), typed constants "{HWUInt:bits} number", parentheses, ~, comparisons &lt; &gt;, then &amp;, then |.
	 */
	protected Var eval(String expression) {
		return new Expression(expression).parse();
	}

	protected Var simpleCounter(int bits, int max) {
		return var(lib.control.count.simpleCounter(bits, max));
	}

	// Operations: comparisons give a bool (hwUInt(1)), the others the type of their first typed operand.

	protected Var add(Var a, Var b) {
		return binary(a, b, DFEVar::add);
	}

	protected Var sub(Var a, Var b) {
		return binary(a, b, DFEVar::sub);
	}

	protected Var mul(Var a, Var b) {
		DFEType type = typeOf(a, b);
		DFEVar x = dfe(a, type);
		DFEVar y = dfe(b, type);
		if (!bitGrowth.isEmpty() && bitGrowth.peek() && x.getType() instanceof DFEFix && y.getType() instanceof DFEFix) {
			DFEFix fx = (DFEFix) x.getType();
			DFEFix fy = (DFEFix) y.getType();
			boolean signed = fx.getSignMode() == DFEFix.SignMode.TWOSCOMPLEMENT || fy.getSignMode() == DFEFix.SignMode.TWOSCOMPLEMENT;
			DFEFix product = DFETypeFactory.dfeFixOffset(fx.getTotalBits() + fy.getTotalBits(), fx.getOffset() + fy.getOffset(),
				signed ? DFEFix.SignMode.TWOSCOMPLEMENT : DFEFix.SignMode.UNSIGNED);
			return var(_KernelBaseTypes.node(lib, "mul", product, x, y));
		}
		return var(x.mul(y));
	}

	protected Var and(Var a, Var b) {
		return binary(a, b, DFEVar::and);
	}

	private Var or(Var a, Var b) {
		return binary(a, b, DFEVar::or);
	}

	protected Var xor(Var a, Var b) {
		return binary(a, b, DFEVar::xor);
	}

	protected Var not(Var a) {
		return var(dfe(a).complement());
	}

	protected Var eq(Var a, Var b) {
		return binary(a, b, DFEVar::eq);
	}

	protected Var neq(Var a, Var b) {
		return binary(a, b, DFEVar::neq);
	}

	protected Var lt(Var a, Var b) {
		return binary(a, b, DFEVar::lt);
	}

	protected Var lte(Var a, Var b) {
		return binary(a, b, DFEVar::lte);
	}

	protected Var gt(Var a, Var b) {
		return binary(a, b, DFEVar::gt);
	}

	protected Var shiftLeft(Var a, Var bits) {
		return var(dfe(a).shiftLeft(dfe(bits)));
	}

	protected Var shiftRight(Var a, Var bits) {
		return var(dfe(a).shiftRight(dfe(bits)));
	}

	/** Selects {@code inputs[select]}; the inputs' type is that of the first typed one. */
	protected Var mux(Var select, Var[] inputs) {
		DFEType type = typeOf(inputs);
		DFEVar[] in = new DFEVar[inputs.length];
		for (int i = 0; i < inputs.length; i++)
			in[i] = dfe(inputs[i], type);
		return var(lib.control.mux(dfe(select), in));
	}

	protected Var cast(Var a, HWType type) {
		return var(dfe(a, type.getDFEType()).cast(type.getDFEType()));
	}

	/** The same bits seen as {@code type}, which has the same width. */
	protected Var reinterpretCast(Var a, HWType type) {
		return var(type.getDFEType().unpack(dfe(a, type.getDFEType())));
	}

	/** Raw bits [base, base + width) of {@code a}. */
	protected Var slice(Var a, int base, int width) {
		return var(dfe(a).slice(base, width));
	}

	/** Raw bits: {@code high} above {@code low}. */
	protected Var concat(Var high, Var low) {
		return var(dfe(high).cat(dfe(low)));
	}

	/** Raw bits: element 0 in the lowest bits. */
	protected Var concat(Var[] vars) {
		DFEVar result = dfe(vars[vars.length - 1]).pack();
		for (int i = vars.length - 2; i >= 0; i--)
			result = result.cat(dfe(vars[i]));
		return var(result);
	}

	/** The bits in reverse order, as the same type. */
	protected Var bitreverse(Var a) {
		DFEVar x = dfe(a);
		return var(_KernelBaseTypes.node(lib, "bitreverse", x.getType(), x));
	}

	/** One-hot raw bits of the highest set bit. */
	protected Var leading1Detect(Var a) {
		return var(Bitops.leading1Detect(dfe(a)));
	}

	/** The index of the set bit of one-hot bits, as hwUInt(bitsToAddress(width)). */
	protected Var onehotDecode(Var a) {
		return var(Bitops.onehotDecode(dfe(a)));
	}

	/** The same value, with its fanout limited to {@code maxFanout} (0: the compiler's choice). */
	protected Var limitFanout(Var a, int maxFanout) {
		DFEVar x = dfe(a);
		return var(_KernelBaseTypes.node(lib, "limitFanout" + maxFanout, x.getType(), x));
	}

	// Streams.

	protected Var streamOffset(int offset, Var a) {
		return var(lib.stream.offset(dfe(a), offset));
	}

	protected Var streamHold(Var a, Var store) {
		return var(Reductions.streamHold(dfe(a), dfe(store)));
	}

	/** The largest value since {@code reset} was last true. */
	protected Var streamMax(Var a, Var reset) {
		DFEVar x = dfe(a);
		return var(_KernelBaseTypes.node(lib, "streamMax", x.getType(), x, dfe(reset)));
	}

	/** A small recursive-descent reader of eval's expressions. */
	private final class Expression {
		private final String text;
		private int pos;

		Expression(String text) {
			this.text = text;
		}

		Var parse() {
			Var v = or();
			skip();
			if (pos != text.length())
				throw error();
			return v;
		}

		private MaxCompilerAPIError error() {
			return new MaxCompilerAPIError("Cannot evaluate '%s' at position %d", text, pos);
		}

		private void skip() {
			while (pos < text.length() && Character.isWhitespace(text.charAt(pos)))
				pos++;
		}

		private boolean take(char c) {
			skip();
			if (pos < text.length() && text.charAt(pos) == c) {
				pos++;
				return true;
			}
			return false;
		}

		private void expect(char c) {
			if (!take(c))
				throw error();
		}

		private Var or() {
			Var v = and();
			while (take('|'))
				v = KernelDesignModifier.this.or(v, and());
			return v;
		}

		private Var and() {
			Var v = compare();
			while (take('&'))
				v = KernelDesignModifier.this.and(v, compare());
			return v;
		}

		private Var compare() {
			Var v = unary();
			if (take('<'))
				return lt(v, unary());
			if (take('>'))
				return gt(v, unary());
			return v;
		}

		private Var unary() {
			return take('~') ? not(unary()) : primary();
		}

		private Var primary() {
			if (take('(')) {
				Var v = or();
				expect(')');
				return v;
			}
			if (take('{')) {
				String type = word();
				expect(':');
				int bits = (int) number();
				expect('}');
				if (!type.equals("HWUInt"))
					throw error();
				return constant(number(), hwUInt(bits));
			}
			skip();
			if (pos < text.length() && Character.isDigit(text.charAt(pos)))
				return constant(number());
			return named(word());
		}

		private String word() {
			skip();
			int start = pos;
			while (pos < text.length() && (Character.isLetterOrDigit(text.charAt(pos)) || text.charAt(pos) == '_'))
				pos++;
			if (pos == start)
				throw error();
			return text.substring(start, pos);
		}

		private double number() {
			String w = word();
			try {
				if (w.startsWith("0x") || w.startsWith("0X"))
					return Long.parseLong(w.substring(2), 16);
				return Long.parseLong(w);
			} catch (NumberFormatException e) {
				throw error();
			}
		}
	}
}
