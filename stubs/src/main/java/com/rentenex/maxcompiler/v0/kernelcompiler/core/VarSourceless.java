// Stand-in for MaxCompiler's older v0 variable that gets its source later through connect().
package com.rentenex.maxcompiler.v0.kernelcompiler.core;

import com.rentenex.photon.core.VarTyped;

public class VarSourceless extends Var {
	VarSourceless(KernelDesignData data, VarTyped imp) {
		super(data, imp);
	}
}
