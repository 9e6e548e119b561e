// Stand-in for MaxCompiler's counter library.
package com.rentenex.maxcompiler.v2.kernelcompiler.stdlib.core;

import java.util.ArrayList;
import java.util.List;

import com.rentenex.maxcompiler.v2.errors.MaxCompilerAPIError;
import com.rentenex.maxcompiler.v2.kernelcompiler.KernelLib;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFETypeFactory;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFEVar;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.base._KernelBaseTypes;

public class Count {
	public enum WrapMode { COUNT_LT_MAX_THEN_WRAP, STOP_AT_MAX, MODULO_MAX_OF_COUNT }

	private final KernelLib owner;

	Count(KernelLib owner) {
		this.owner = owner;
	}

	/** Counter settings: a counter of {@code bits} bits, by default wrapping at 2^bits. */
	public class Params {
		private final int bits;
		private long max;
		private long inc = 1;
		private WrapMode wrapMode = WrapMode.COUNT_LT_MAX_THEN_WRAP;
		private DFEVar enable;
		private DFEVar reset;
		private DFEVar runTimeMax;

		Params(int bits) {
			if (bits < 1)
				throw new MaxCompilerAPIError("A counter needs at least one bit, not %d", bits);
			this.bits = bits;
			this.max = bits >= 63 ? Long.MAX_VALUE : 1L << bits;
		}

		private Params copy() {
			Params p = new Params(bits);
			p.max = max;
			p.inc = inc;
			p.wrapMode = wrapMode;
			p.enable = enable;
			p.reset = reset;
			p.runTimeMax = runTimeMax;
			return p;
		}

		public Params withMax(long max) {
			Params p = copy();
			p.max = max;
			return p;
		}

		/** A maximum set at run time. */
		public Params withMax(DFEVar max) {
			Params p = copy();
			p.runTimeMax = max;
			return p;
		}

		public Params withInc(long inc) {
			Params p = copy();
			p.inc = inc;
			return p;
		}

		public Params withWrapMode(WrapMode wrapMode) {
			Params p = copy();
			p.wrapMode = wrapMode;
			return p;
		}

		public Params withInitValue(long initValue) {
			return copy();
		}

		public Params withReset(DFEVar reset) {
			Params p = copy();
			p.reset = reset;
			return p;
		}

		public Params withEnable(DFEVar enable) {
			Params p = copy();
			p.enable = enable;
			return p;
		}
	}

	/** A counter: its count and a bool that is true when it wraps. */
	public class Counter {
		private final DFEVar count;
		private final DFEVar wrap;

		Counter(Params params) {
			List<DFEVar> controls = new ArrayList<DFEVar>();
			if (params.enable != null)
				controls.add(params.enable);
			if (params.reset != null)
				controls.add(params.reset);
			if (params.runTimeMax != null)
				controls.add(params.runTimeMax);
			count = _KernelBaseTypes.node(owner, "counter", DFETypeFactory.dfeUInt(params.bits), controls.toArray(new DFEVar[0]));
			wrap = _KernelBaseTypes.node(owner, "counter wrap", DFETypeFactory.dfeBool(), count);
		}

		public DFEVar getCount() {
			return count;
		}

		public DFEVar getWrap() {
			return wrap;
		}
	}

	public Params makeParams(int bits) {
		return new Params(bits);
	}

	public Counter makeCounter(Params params) {
		return new Counter(params);
	}

	public DFEVar simpleCounter(int bits) {
		return makeCounter(makeParams(bits)).getCount();
	}

	public DFEVar simpleCounter(int bits, long max) {
		return makeCounter(makeParams(bits).withMax(max)).getCount();
	}

	public DFEVar simpleCounter(int bits, DFEVar max) {
		return _KernelBaseTypes.node(owner, "counter", DFETypeFactory.dfeUInt(bits), max);
	}

	/** A chain whose counters have one bit more than their maximum needs. */
	public CounterChain makeCounterChainMoreBits() {
		return new CounterChain(owner, null, 1);
	}

	public CounterChain makeCounterChain() {
		return new CounterChain(owner, null, 0);
	}

	public CounterChain makeCounterChain(DFEVar enable) {
		return new CounterChain(owner, enable, 0);
	}
}
