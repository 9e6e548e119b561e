// Stand-in for MaxCompiler's older v0 kernel design: it holds the design data v0 code works on.
package com.rentenex.maxcompiler.v0.kernelcompiler;

import com.rentenex.maxcompiler.v0.kernelcompiler.core.KernelDesignData;

public class KernelDesign {
	private final KernelDesignData data;

	protected KernelDesign(KernelDesignData data) {
		this.data = data;
	}

	public KernelDesignData getKernelDesignData() {
		return data;
	}
}
