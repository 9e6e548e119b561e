// Stand-in for MaxCompiler's internal access to a kernel configuration.
package com.rentenex.maxcompiler.v2.kernelcompiler;

import com.rentenex.photon.configuration.PhotonKernelConfiguration;

public class _KernelConfiguration {
	public static PhotonKernelConfiguration getPhotonKernelConfig(KernelConfiguration config) {
		return config.photon;
	}
}
