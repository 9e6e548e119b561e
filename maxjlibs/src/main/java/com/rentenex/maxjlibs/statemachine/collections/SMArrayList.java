/*
 * Keeps a fixed-capacity list in state-machine registers: one size register plus one data register
 * per slot, all reset to 0. Insert and remove are built as per-slot conditional copies into each
 * register's next value, so an insertion moves later elements up one slot and a removal moves them
 * down, taking effect on the next cycle. Reads select one slot by a runtime index through a
 * switch.
 */
package com.rentenex.maxjlibs.statemachine.collections;

import com.rentenex.maxcompiler.v2.statemachine.DFEsmAssignableValue;
import com.rentenex.maxcompiler.v2.statemachine.DFEsmStateValue;
import com.rentenex.maxcompiler.v2.statemachine.DFEsmValue;
import com.rentenex.maxcompiler.v2.statemachine.StateMachineLib;
import com.rentenex.maxcompiler.v2.statemachine.types.DFEsmValueType;
import com.rentenex.maxcompiler.v2.utils.MathUtils;

public class SMArrayList extends StateMachineLib
{

	protected final DFEsmStateValue m_size;
	protected final DFEsmStateValue[] m_data;

	public SMArrayList(StateMachineLib parent, DFEsmValueType type, int capacity)
	{
		super(parent);
		// Size uses bitsToRepresent(capacity) so it can hold capacity itself, which isFull
		// compares against; indices use bitsToAddress, covering 0..capacity-1.
		m_size = state.value(dfeUInt(MathUtils.bitsToRepresent(capacity)), 0);
		m_data = new DFEsmStateValue[capacity];
		// TODO: initialize to the all 0 bit pattern?
		for (int i = 0; i < capacity; i++)
		{
			m_data[i] = state.value(type, 0);
		}
	}

	// inserts at the end of the queue
	public void add(DFEsmValue data)
	{
		add(size(), data);
	}

	public void add(int index, DFEsmValue data)
	{
		add(constant.value(dfeUInt(MathUtils.bitsToAddress(capacity())), index), data);
	}

	/**
	 * Does nothing when full. Otherwise the slot at index takes data, and each slot above index
	 * takes the old value of the slot below it.
	 */
	public void add(DFEsmValue index, DFEsmValue data)
	{
		_IF(isFull().complement());
		{
			m_size.next.connect(m_size.add(1));

			for (int i = 0; i < capacity(); i++)
			{
				_IF(index.eq(i));
				{
					m_data[i].next.connect(data);
				}
				_END_IF();

				// no shifting is needed when appending at the end
				if (i > 0 && index != size())
				{
					_IF(index.lt(i));
					{
						m_data[i].next.connect(m_data[i - 1]);
					}
					_END_IF();
				}
			}
		}
		_END_IF();
	}

	public DFEsmValue remove(int index)
	{
		return remove(constant.value(dfeUInt(MathUtils.bitsToAddress(capacity())), index));
	}

	// removes the element at the given index, shifting later elements down
	public DFEsmValue remove(DFEsmValue index)
	{
		_IF(isEmpty().complement());
		{
			m_size.next.connect(m_size.sub(1));

			for (int i = 0; i < capacity() - 1; i++)
			{
				_IF(index.lte(i));
				{
					m_data[i].next.connect(m_data[i + 1]);
				}
				_END_IF();
			}
		}
		_END_IF();

		// Reads the current-cycle contents, so this returns the element at index before the shift
		// above takes effect.
		return get(index);
	}

	public void clear()
	{
		// Only the size resets; slot contents stay until they are overwritten.
		m_size.next.connect(0);
	}

	public DFEsmStateValue get(int index)
	{
		return m_data[index];
	}

	public DFEsmValue get(DFEsmValue index)
	{
		DFEsmAssignableValue output = assignable.value(m_data[0].getType());
		// Indices that match no case yield 0.
		output.connect(0);

		_SWITCH(index);
		{
			for (int i = 0; i < capacity(); i++)
			{
				_CASE(i);
				{
					output.connect(m_data[i]);
				}
			}
		}
		_END_SWITCH();

		return output;
	}

	public DFEsmValue size()
	{
		return m_size;
	}

	public int capacity()
	{
		return m_data.length;
	}

	public DFEsmValue isEmpty()
	{
		return size().eq(0);
	}

	public DFEsmValue isFull()
	{
		return size().eq(capacity());
	}
}
