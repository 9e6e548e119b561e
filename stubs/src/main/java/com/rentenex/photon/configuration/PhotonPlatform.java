// Stand-in for Photon's target platforms: the FPGA vendor a kernel is compiled for.
package com.rentenex.photon.configuration;

import com.rentenex.maxcompiler.v2.managers.DFEArchitecture;

public enum PhotonPlatform {
	XilinxDefault, AlteraDefault;

	/** MAX2 and MAX3 boards carry Xilinx FPGAs, MAX4 boards Altera FPGAs. */
	public static PhotonPlatform of(DFEArchitecture architecture) {
		return architecture == DFEArchitecture.MAX2 || architecture == DFEArchitecture.MAX3 ? XilinxDefault : AlteraDefault;
	}
}
