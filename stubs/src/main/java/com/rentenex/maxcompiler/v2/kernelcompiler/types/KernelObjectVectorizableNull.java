// Stand-in for MaxCompiler's vectorizable kernel object with no vector form of its own.
package com.rentenex.maxcompiler.v2.kernelcompiler.types;

public abstract class KernelObjectVectorizableNull<RealT extends KernelObjectVectorizable<RealT, ?>, VecT>
	extends KernelObjectVectorizable<RealT, VecT> {
}
