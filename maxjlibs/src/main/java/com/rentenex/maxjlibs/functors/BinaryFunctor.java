package com.rentenex.maxjlibs.functors;

import com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFEVar;

/**
 * A function of two kernel objects that builds the circuit computing it.
 *
 * @param <T> The type of the operands and of the result
 */
public abstract class BinaryFunctor<T>
{
	/**
	 * Applies the function.
	 * @param a The left operand
	 * @param b The right operand
	 * @return {@code a op b}
	 */
	public abstract T op(T a, T b);

	/**
	 * A binary function for which {@code (a op b) op c == a op (b op c)}, so that a list of
	 * values can be reduced in any grouping (see {@link com.rentenex.maxjlibs.reductions.TreeReduce}).
	 */
	public abstract static class AssociativeBinaryFunctor<T> extends BinaryFunctor<T>
	{
	}

	/**
	 * The larger of two values.
	 */
	public static class Max extends AssociativeBinaryFunctor<DFEVar>
	{
		@Override
		public DFEVar op(DFEVar a, DFEVar b)
		{
			// On a tie gt is false and b is returned, which equals a, so grouping in a reduction
			// does not change the result.
			return a.gt(b).ternaryIf(a, b);
		}
	}

	/**
	 * The sum of two values.
	 */
	public static class Add extends AssociativeBinaryFunctor<DFEVar>
	{
		/**
		 * Fixed-width sums can overflow or round, so regrouping gives the same result only when no
		 * intermediate sum does.
		 */
		@Override
		public DFEVar op(DFEVar a, DFEVar b)
		{
			return a.add(b);
		}
	}
}
