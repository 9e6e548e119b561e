// Stand-in for MaxelerOS's manager stream: a named stream and the ports at its two ends.
// An end that is not connected yet is null.
package com.rentenex.maxeleros.managercompiler.core;

public class Stream {
	private final String name;
	private final WrapperNode.IODesc source;
	private final WrapperNode.IODesc sink;

	public Stream(String name, WrapperNode.IODesc source, WrapperNode.IODesc sink) {
		this.name = name;
		this.source = source;
		this.sink = sink;
	}

	public String getName() {
		return name;
	}

	public WrapperNode.IODesc getSource() {
		return source;
	}

	public WrapperNode.IODesc getSink() {
		return sink;
	}
}
