// Stand-in for Photon's kernel configuration: the platform of a manager's kernels; compiler settings are not kept.
package com.rentenex.photon.configuration;

public class PhotonKernelConfiguration {
	/** Compiler optimisation switches. */
	public static class Optimizations {
		public void setMultiCycleResetEnabled(boolean enabled) {
		}
	}

	private final PhotonPlatform platform;
	private final Optimizations optimizations = new Optimizations();

	public PhotonKernelConfiguration(PhotonPlatform platform) {
		this.platform = platform;
	}

	public PhotonPlatform getPlatform() {
		return platform;
	}

	public Optimizations optimizations() {
		return optimizations;
	}

	public void setClockPhasePartitioningEnabled(boolean enabled) {
	}
}
