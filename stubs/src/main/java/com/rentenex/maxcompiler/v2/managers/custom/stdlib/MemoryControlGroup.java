// Stand-in for MaxCompiler's memory control group: memory streams sharing one address pattern.
package com.rentenex.maxcompiler.v2.managers.custom.stdlib;

public class MemoryControlGroup {
	public enum MemoryAccessPattern { LINEAR_1D }

	private final String name;
	private final MemoryAccessPattern pattern;

	/** Made by CustomManager.addMemoryControlGroup. */
	public MemoryControlGroup(String name, MemoryAccessPattern pattern) {
		this.name = name;
		this.pattern = pattern;
	}
}
