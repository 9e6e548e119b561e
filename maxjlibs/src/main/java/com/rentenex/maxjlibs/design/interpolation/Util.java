/*
 * Builds suffixed name sets for three dimensions, plus a reduced fast one, and vectors of
 * dual-port RAMs inside a kernel. Both RAM builders share one structure. The output vector takes
 * its length from read_addr, and each element gets its own RAM. Port A reads at read_addr[i] and
 * port B writes at write_addr[i]. The select variant adds a multiplexer that forwards same-cycle
 * writes to the output.
 */
package com.rentenex.maxjlibs.design.interpolation;

import com.rentenex.maxcompiler.v2.kernelcompiler.Kernel;
import com.rentenex.maxcompiler.v2.kernelcompiler.stdlib.core.Mem;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.KernelType;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFEVar;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.composite.DFEVector;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.composite.DFEVectorType;

public class Util{
	public enum Dimension {
		Fast, Medium, Slow
	};

	public enum DimensionAndReduced {
		Fast, Medium, Slow, FastReduced
	};

	/**
	 * Integer indices taken from DimensionAndReduced ordinals: Fast is 0, Medium 1, Slow 2 and
	 * FastReduced 3. The first three equal the Dimension ordinals because both enums list them in
	 * the same order.
	 */
	public static final int Fast = DimensionAndReduced.Fast.ordinal();
	public static final int Medium = DimensionAndReduced.Medium.ordinal();
	public static final int Slow = DimensionAndReduced.Slow.ordinal();
	public static final int FastReduced = DimensionAndReduced.FastReduced.ordinal();

	/**
	 * Appends each dimension name to s, so "size" gives sizeFast, sizeMedium and sizeSlow, in
	 * ordinal order.
	 */
	public static String[] forAllDimensions(String s)
	{
		return new String[] { s + Dimension.Fast.name(), s + Dimension.Medium.name(), s + Dimension.Slow.name() };
	}

	/**
	 * Adds a fourth entry ending in FastReduced, so each index of the result lines up with the
	 * Fast, Medium, Slow and FastReduced constants.
	 */
	public static String[] forAllDimensionsAndReduced(String s)
	{
		return new String[] {
				s + DimensionAndReduced.Fast.name(),
				s + DimensionAndReduced.Medium.name(),
				s + DimensionAndReduced.Slow.name(),
				s + DimensionAndReduced.FastReduced.name() };
	}

	/**
	 * This function implements a vector sized set of dual port RAMs, one per vector element. Port A
	 * reads, port B writes; on an address collision the RAM returns the data read before the write.
	 */
	static DFEVector<DFEVar> dualPortRamRead(final DFEVector<DFEVar> read_addr, final DFEVector<DFEVar> write_addr,
			final DFEVector<DFEVar> write_en, final DFEVector<DFEVar> write_data, final int depth)
	{
		final Kernel k = write_data.getKernel();
		// The element type comes from write_data and the length from read_addr, so write_addr and
		// write_en must have at least read_addr.getSize() elements because they are indexed by i.
		final KernelType element_t = write_data.getType().getContainedType();
		final DFEVectorType<DFEVar> type = new DFEVectorType<DFEVar>(
				element_t,
				read_addr.getSize());
		final DFEVector<DFEVar> output = type.newInstance(k);

		for (int i = 0; i < type.getSize(); i++) {
			Mem.RamPortParams<DFEVar> a = k.mem.makeRamPortParams(
					Mem.RamPortMode.READ_ONLY,
					read_addr.get(i),
					element_t);
			Mem.RamPortParams<DFEVar> b = k.mem.makeRamPortParams(
					Mem.RamPortMode.WRITE_ONLY,
					write_addr.get(i),
					element_t)
					.withDataIn(write_data.get(i % write_data.getSize()))
					.withWriteEnable(write_en.get(i));
			Mem.DualPortMemOutputs<DFEVar> output_dual_ram = k.mem.ramDualPort(
					depth,
					Mem.RamWriteMode.READ_FIRST,
					a,
					b);
			output.get(i).connect(output_dual_ram.getOutputA());
		}
		return output;
	}

	/**
	 * Like dualPortRamRead, but when read and write addresses collide in the same cycle and the write is
	 * enabled, the data being written takes priority over the data being read.
	 */
	static DFEVector<DFEVar> dualPortRamReadSelect(final DFEVector<DFEVar> read_addr, final DFEVector<DFEVar> write_addr,
			final DFEVector<DFEVar> write_en, final DFEVector<DFEVar> write_data, final int depth)
	{
		final Kernel k = write_data.getKernel();
		final KernelType element_t = write_data.getType().getContainedType();
		final DFEVectorType<DFEVar> type = new DFEVectorType<DFEVar>(
				element_t,
				read_addr.getSize());
		final DFEVector<DFEVar> output = type.newInstance(k);

		for (int i = 0; i < type.getSize(); i++) {
			Mem.RamPortParams<DFEVar> a = k.mem.makeRamPortParams(
					Mem.RamPortMode.READ_ONLY,
					read_addr.get(i),
					element_t);
			Mem.RamPortParams<DFEVar> b = k.mem.makeRamPortParams(
					Mem.RamPortMode.WRITE_ONLY,
					write_addr.get(i),
					element_t)
					.withDataIn(write_data.get(i % write_data.getSize()))
					.withWriteEnable(write_en.get(i));
			Mem.DualPortMemOutputs<DFEVar> output_dual_ram = k.mem.ramDualPort(
					depth,
					Mem.RamWriteMode.READ_FIRST,
					a,
					b);
			// The address match is checked in the same cycle and only counts when the write is
			// enabled. On a match, the modulo-selected write data bypasses the RAM. Otherwise port
			// A's output is used, and it stays the old value because of READ_FIRST.
			output.get(i).connect(read_addr.get(i).eq(write_addr.get(i)).and(write_en.get(i)).ternaryIf(
					write_data.get(i % write_data.getSize()),
						output_dual_ram.getOutputA()));
		}
		return output;
	}

}
