// Stand-in for MaxelerOS's streaming interface type: how the two ends of a stream hand over data.
package com.rentenex.maxeleros;

public abstract class StreamingInterfaceType {
	/** Push: the producer sends with a valid flag and the consumer stalls it. Pull: the consumer reads when not empty. */
	public enum FlowControlType { PUSH, PULL }
}
