// Stand-in for MaxCompiler's internal kernel access.
package com.rentenex.maxcompiler.v2.kernelcompiler;

import com.rentenex.photon.core.PhotonDesignData;

public class _Kernel {
	public static PhotonDesignData getPhotonDesignData(KernelLib lib) {
		return lib.getKernel().design;
	}

	/** Runs the kernel's finalizers; the stand-in's managers call it when they build. */
	public static void finish(Kernel kernel) {
		kernel.finish();
	}
}
