/*
 * Builds a kernel value of type T bit by bit. The constructor makes a vector of one-bit raw
 * variables as wide as T. setBit and setBits connect constants, or slices of other kernel values,
 * into chosen positions. merge packs the vector and unpacks it as T.
 */
package com.rentenex.maxjlibs.utils;

import com.rentenex.maxcompiler.v2.kernelcompiler.KernelLib;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.KernelObject;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.KernelType;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFETypeFactory;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFEVar;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.composite.DFEVector;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.composite.DFEVectorType;
import com.rentenex.maxcompiler.v2.utils.Bits;

public class SliceAssigner<T extends KernelObject<T>> {
	private final KernelLib                    m_kernel;
	private final KernelType<T>                m_type;
	private final DFEVector<DFEVar>  		   m_data;
	
	public SliceAssigner(KernelLib kernel, KernelType<T> type) {
		m_kernel = kernel;
		m_type   = type;
		
		// One element per bit of T, so vector index i stands for bit i of the packed value.
		DFEVectorType<DFEVar> arrayType = new DFEVectorType<DFEVar> (DFETypeFactory.dfeRawBits(1), type.getTotalBits());
		m_data = arrayType.newInstance(kernel);
	}
	
	public void setBit(int bit, int value) {
		m_data.get(bit).connect(m_kernel.constant.var(DFETypeFactory.dfeRawBits(1), value));
	}
	
	public void setBit(int bit, boolean value) {
		m_data.get(bit).connect(m_kernel.constant.var(value));
	}
	
	public void setBits(int base, int size, long value) {
		Bits bits = new Bits(size);
		bits.setBits(value);
		// Bit i of the value goes to position base+i. For example, base 4, size 2 and value 2
		// connect 0 to bit 4 and 1 to bit 5.
		for (int i = 0; i < size; ++i)
			m_data.get(base + i).connect(m_kernel.constant.var(DFETypeFactory.dfeRawBits(1), bits.getBits(i, 1)));
	}
	
	public <U extends KernelObject<?>> void setBits(int base, int size, U value) {
		// The width must match size exactly, so a value is never silently truncated or padded.
		if (value.getType().getTotalBits() != size)
			throw new RuntimeException("");
		
		for (int i = 0; i < size; ++i)
			m_data.get(base + i).connect(value.pack().slice(i,1));
	}
	
	public T merge() {
		// Reinterprets the gathered bits as T with no numeric conversion.
		return m_type.unpack(m_data.pack());
	}
}
