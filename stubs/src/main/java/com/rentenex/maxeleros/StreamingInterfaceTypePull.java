// Stand-in for MaxelerOS's pull interface: the producer warns a number of cycles before it runs empty.
package com.rentenex.maxeleros;

public class StreamingInterfaceTypePull extends StreamingInterfaceType {
	private final int almostEmptyLatency;

	public StreamingInterfaceTypePull(int almostEmptyLatency) {
		this.almostEmptyLatency = almostEmptyLatency;
	}

	public int getAlmostEmptyLatency() {
		return almostEmptyLatency;
	}
}
