// Stand-in for MaxelerOS's push interface: the producer keeps sending for a number of cycles after a stall.
package com.rentenex.maxeleros;

public class StreamingInterfaceTypePush extends StreamingInterfaceType {
	private final int stallLatency;

	public StreamingInterfaceTypePush(int stallLatency) {
		this.stallLatency = stallLatency;
	}

	public int getStallLatency() {
		return stallLatency;
	}
}
