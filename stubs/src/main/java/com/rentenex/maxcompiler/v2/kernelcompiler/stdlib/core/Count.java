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

	/**
	 * Counter settings: a counter of {@code bits} bits. The stand-in computes no count, so of the
	 * settings it keeps only the variables that drive the counter (enable, reset, run-time maximum).
	 */
	public class Params {
		private final int bits;
		private final List<DFEVar> controls;

		Params(int bits, List<DFEVar> controls) {
			if (bits < 1)
				throw new MaxCompilerAPIError("A counter needs at least one bit, not %d", bits);
			this.bits = bits;
			this.controls = controls;
		}

		private Params with(DFEVar control) {
			List<DFEVar> more = new ArrayList<DFEVar>(controls);
			more.add(control);
			return new Params(bits, more);
		}

		/**
		 * This stub ignores the maximum, as it does the increment, wrap mode and start value
		 * below, unlike MaxCompiler, where the maximum sets when the counter wraps.
		 */
		public Params withMax(long max) {
			return this;
		}

		/** A maximum set at run time. */
		public Params withMax(DFEVar max) {
			return with(max);
		}

		public Params withInc(long inc) {
			return this;
		}

		public Params withWrapMode(WrapMode wrapMode) {
			return this;
		}

		public Params withInitValue(long initValue) {
			return this;
		}

		public Params withReset(DFEVar reset) {
			return with(reset);
		}

		public Params withEnable(DFEVar enable) {
			return with(enable);
		}
	}

	/** A counter: its count and a bool that is true when it wraps. */
	public class Counter {
		private final DFEVar count;
		private final DFEVar wrap;

		Counter(Params params) {
			count = _KernelBaseTypes.node(owner, "counter", DFETypeFactory.dfeUInt(params.bits), params.controls.toArray(new DFEVar[0]));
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
		return new Params(bits, new ArrayList<DFEVar>());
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
		return makeCounter(makeParams(bits).withMax(max)).getCount();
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
