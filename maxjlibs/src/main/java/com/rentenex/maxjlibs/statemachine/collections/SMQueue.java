/*
 * Builds a FIFO queue on SMArrayList with slot 0 as the head. push appends at the current size,
 * and pop removes slot 0 and moves the rest down. pushPop does both in one cycle and returns the
 * head as it stood before the update.
 */
package com.rentenex.maxjlibs.statemachine.collections;

import com.rentenex.maxcompiler.v2.statemachine.DFEsmValue;
import com.rentenex.maxcompiler.v2.statemachine.StateMachineLib;
import com.rentenex.maxcompiler.v2.statemachine.types.DFEsmValueType;

public class SMQueue extends SMArrayList
{
	public SMQueue(StateMachineLib parent, DFEsmValueType type, int capacity)
	{
		super(parent, type, capacity);
	}

	public DFEsmValue pushPop(DFEsmValue data)
	{
		return pushPop(constant.value(true), constant.value(true), data);
	}

	public DFEsmValue pushPop(DFEsmValue push, DFEsmValue pop, DFEsmValue data)
	{
		// When both are requested on a non-empty queue, all slots shift down and slot size-1 takes
		// data, so size stays the same; e.g. a,b,c becomes b,c,data. On an empty queue push is
		// taken instead.
		_IF(push.and(pop).and(isEmpty().complement()));
		{
			for (int i = 0; i < capacity() - 1; i++)
			{
				m_data[i].next.connect(m_data[i + 1]);
			}
			for (int i = 0; i < capacity(); i++)
			{
				_IF(size().eq(i + 1));
				{
					m_data[i].next.connect(data);
				}
				_END_IF();
			}
		}
		_ELSE();
		{
			_IF(push);
			{
				push(data);
			}
			_ELSE();
			{
				_IF(pop);
				{
					pop();
				}
				_END_IF();
			}
			_END_IF();
		}
		_END_IF();

		return get(0);
	}

	public void push(DFEsmValue data)
	{
		add(data);
	}

	public DFEsmValue pop()
	{
		return remove(0);
	}

	public DFEsmValue peek()
	{
		return get(0);
	}
}
