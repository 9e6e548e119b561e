// Stand-in for MaxCompiler's kernel object that can be an element of a vector.
// Objects here carry no doubt information, so the doubt members have one plain behaviour.
package com.rentenex.maxcompiler.v2.kernelcompiler.types;

import com.rentenex.maxcompiler.v2.errors.MaxCompilerAPIError;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFETypeFactory;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFEVar;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.base._KernelBaseTypes;

public abstract class KernelObjectVectorizable<RealT extends KernelObjectVectorizable<RealT, ?>, VecT>
	implements KernelObject<RealT> {
	private static final DoubtType NO_DOUBT = new DoubtType() {
		@Override
		public boolean hasDoubtInfo() {
			return false;
		}

		@Override
		public int getTotalBits() {
			return 0;
		}

		@Override
		public DoubtType union(DoubtType other) {
			return other;
		}
	};

	@SuppressWarnings("unchecked")
	private RealT self() {
		return (RealT) this;
	}

	@Override
	public RealT simWatch(String name) {
		// No watch is recorded in this stub, unlike MaxCompiler, where simWatch adds the value to
		// the simulation's watch output.
		return self();
	}

	@Deprecated
	@Override
	public RealT watch(String name) {
		return simWatch(name);
	}

	@Override
	public KernelObject<?> cast(KernelType<?> type) {
		// Every cast fails in this stub, unlike MaxCompiler, which converts between compatible
		// types such as fixed and floating point.
		throw new MaxCompilerAPIError("Cannot cast " + getType() + " to " + type);
	}

	@Override
	public void setReportOnUnused(boolean reportOnUnused) {
	}

	@Override
	public DoubtType getDoubtType() {
		return NO_DOUBT;
	}

	@Override
	public RealT castDoubtType(DoubtType doubtType) {
		return self();
	}

	@Override
	public RealT removeDoubtInfo() {
		return self();
	}

	@Override
	public DFEVar packWithDoubt() {
		return pack();
	}

	@Override
	public DFEVar packWithoutDoubt() {
		return pack();
	}

	@Override
	public DFEVar hasDoubt() {
		return _KernelBaseTypes.constant(getKernel(), DFETypeFactory.dfeBool(), false);
	}

	@Override
	public RealT setDoubt(DFEVar hasDoubt) {
		throw new MaxCompilerAPIError(getType() + " carries no doubt information");
	}

	@Override
	public RealT setDoubt(boolean hasDoubt) {
		return setDoubt(_KernelBaseTypes.constant(getKernel(), DFETypeFactory.dfeBool(), hasDoubt));
	}

	@Override
	public RealT setDoubt(DFEVar hasDoubt, SetDoubtOperation operation) {
		return setDoubt(hasDoubt);
	}

	@Override
	public RealT setDoubt(boolean hasDoubt, SetDoubtOperation operation) {
		return setDoubt(hasDoubt);
	}
}
