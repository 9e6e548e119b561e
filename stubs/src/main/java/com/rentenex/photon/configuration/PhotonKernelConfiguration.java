// Stand-in for Photon's kernel configuration: the platform of a manager's kernels and recorded compiler settings.
package com.rentenex.photon.configuration;

public class PhotonKernelConfiguration {
	/** Compiler optimisation switches, recorded only. */
	public static class Optimizations {
		private boolean multiCycleReset;

		public void setMultiCycleResetEnabled(boolean enabled) {
			this.multiCycleReset = enabled;
		}
	}

	private final PhotonPlatform platform;
	private final Optimizations optimizations = new Optimizations();
	private boolean clockPhasePartitioning;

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
		this.clockPhasePartitioning = enabled;
	}
}
