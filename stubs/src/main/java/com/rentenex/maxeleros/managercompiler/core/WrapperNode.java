// Stand-in for MaxelerOS's manager-graph node: here only its port descriptions.
// The library reads them through a stream to learn the width and interface of the port at an end of a link.
package com.rentenex.maxeleros.managercompiler.core;

import java.util.function.IntSupplier;
import java.util.function.Supplier;

import com.rentenex.maxeleros.StreamingInterfaceType;

public class WrapperNode {
	/** A port: its width in bits and streaming interface, looked up when asked (a kernel may still declare it). */
	public static class IODesc {
		private final IntSupplier width;
		private final Supplier<StreamingInterfaceType> interfaceType;

		public IODesc(IntSupplier width, Supplier<StreamingInterfaceType> interfaceType) {
			this.width = width;
			this.interfaceType = interfaceType;
		}

		public int getWidth() {
			return width.getAsInt();
		}

		public StreamingInterfaceType getStreamingInterfaceType() {
			return interfaceType.get();
		}
	}
}
