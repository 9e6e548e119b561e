/*
 * Binds KFanoutLimiter to single DFEVar data, passing owner, data and maximum fanout through
 * unchanged.
 */
package com.rentenex.maxjlibs.design;

import com.rentenex.maxcompiler.v2.kernelcompiler.KernelLib;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFEVar;

public class FanoutLimiter extends KFanoutLimiter<DFEVar> {
	public FanoutLimiter(KernelLib owner, DFEVar data, int maxFanout) {
		super(owner, data, maxFanout);
	}
}
