// Stand-in for MaxCompiler's doubt type: the extra doubt bits an object may carry.
package com.rentenex.maxcompiler.v2.kernelcompiler.types;

public abstract class DoubtType {
	public abstract boolean hasDoubtInfo();

	public abstract int getTotalBits();

	public abstract DoubtType union(DoubtType other);
}
