/*
 * Builds a ROM wider than 64 bits from several mapped ROMs of at most 64 bits each, named name_0,
 * name_1 and so on, that share one address. The caller gets back the concatenated word unpacked to
 * the requested type. The static helper splits simulation contents the same way and fills those
 * same chunk ROMs. Both sides must therefore use the same name and chunk order.
 */
package com.rentenex.maxjlibs.design;

import com.rentenex.maxcompiler.v2.kernelcompiler.KernelLib;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.KernelObject;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.KernelType;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFERawBits;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFEVar;
import com.rentenex.maxcompiler.v2.managers.standard.SimulationManager;
import com.rentenex.maxcompiler.v2.utils.Bits;
import com.rentenex.maxcompiler.v2.utils.MathUtils;

public class WideMem extends KernelLib
{
	public WideMem(KernelLib owner) 
	{
		super(owner);
	}

	public <T extends KernelObject<T>> T romMapped(String name, DFEVar addr, KernelType<T> type, int depth)
	{
		int totalBits;
		int numChunks = MathUtils.ceilDivide(totalBits = type.getTotalBits(), 64);
		FanoutLimiter addrLimited = new FanoutLimiter(this, addr, 4);

		DFEVar result = dfeRawBits(totalBits).newInstance(this);

		for (int i = 0; i < numChunks; i++)
		{
			// The last chunk takes whatever bits remain; for example, a 150-bit type gives chunks
			// of 64, 64 and 22 bits.
			int width = Math.min(64, totalBits);
			DFERawBits chunkType = dfeRawBits(width);
			DFEVar chunk = mem.romMapped(name + "_" + i, addrLimited.get(), chunkType, depth);

			// Each later chunk is concatenated on the left, so chunk 0 holds the lowest 64 bits.
			result = i > 0 ? chunk.cat(result) : chunk;
			totalBits -= 64;
		}
		return type.unpack(result);
	}

	public static void setMappedRom(SimulationManager man, String name, Bits... values)
	{
		int totalBits = values[0].getWidth();
		int numChunks = MathUtils.ceilDivide(totalBits, 64);

		for (int i = 0; i < numChunks; i++)
		{	
			Bits[] subValues = new Bits[values.length];
			for (int j = 0; j < subValues.length; j++)
				subValues[j] = values[j].getBitsRaw(i << 6, Math.min(64, totalBits));

			man.setMappedRom(name + "_" + i, subValues);
			totalBits -= 64;
		}
	}
}
