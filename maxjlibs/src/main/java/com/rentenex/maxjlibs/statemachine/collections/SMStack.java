/*
 * Builds a stack on SMArrayList whose top is slot 0: push inserts there and moves everything up,
 * and pop removes it and moves everything down.
 */
package com.rentenex.maxjlibs.statemachine.collections;

import com.rentenex.maxcompiler.v2.statemachine.DFEsmValue;
import com.rentenex.maxcompiler.v2.statemachine.StateMachineLib;
import com.rentenex.maxcompiler.v2.statemachine.types.DFEsmValueType;
import com.rentenex.maxcompiler.v2.utils.MathUtils;

public class SMStack extends SMArrayList
{

	public SMStack(StateMachineLib parent, DFEsmValueType type, int capacity)
	{
		super(parent, type, capacity);
	}

	public void push(DFEsmValue data)
	{
		add(0, data);
	}

	public DFEsmValue pop()
	{
		return remove(0);
	}

	public void pop(int n)
	{
		pop(constant.value(dfeUInt(MathUtils.bitsToRepresent(capacity())), n));
	}

	public void pop(DFEsmValue n)
	{
		pop(n, capacity());
	}

	/**
	 * Lowers size by n and shifts every slot down by n, with one case per count 0..maxPop; e.g. n
	 * = 2 on capacity 4 gives slots 0 and 1 the old slots 2 and 3. pop(int) sizes n with
	 * bitsToRepresent, so n may equal capacity.
	 */
	public void pop(DFEsmValue n, int maxPop)
	{
		m_size.next.connect(m_size.sub(n));

		_SWITCH(n);
		{
			for (int i = 0; i <= maxPop; i++)
			{
				_CASE(i);
				{
					for (int j = 0; j < capacity() - i; j++)
					{
						m_data[j].next.connect(m_data[j + i]);
					}
				}
			}
		}
		_END_SWITCH();
	}

	public DFEsmValue peek()
	{
		return get(0);
	}
}
