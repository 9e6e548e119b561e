// Stand-in for MaxelerOS's manager configuration: here the on-card memory's burst size.
package com.rentenex.maxeleros.managercompiler.configuration;

public class ManagerConfiguration {
	/** The on-card DRAM: bursts of 384 bytes, the burst the library's DRAM code is written for. */
	public static class DRAM {
		public int getAdjustedBurstSizeInBytes() {
			return 384;
		}
	}

	public final DRAM dram = new DRAM();
}
