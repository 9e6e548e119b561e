// Stand-in for MaxCompiler's manager clock: a named clock that blocks and streams of a manager run on.
package com.rentenex.maxcompiler.v2.managers.custom;

public class ManagerClock {
	private final String name;

	public ManagerClock(String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		return name;
	}
}
